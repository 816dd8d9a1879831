/*
 * Builds a plain title-less dialog in its constructor. The dialog shows one vehicle's picture,
 * model, category, energy type, range and license plate, with a button that closes it.
 */
package be.valrania.mymove.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.utils.CacheLoader;
import be.valrania.mymove.utils.KeyzeeUtils;

/**
 * Vehicle detail dialog box
 * 
 *
 */
public class DialogVehicle extends Dialog 
{

    /**
     * Set before init runs, because init reads it.
     */
    protected KeyzeeVehicle vehicle;
	
	public DialogVehicle (Context context, KeyzeeVehicle vehicle) 
	{
		super(context);
		this.vehicle = vehicle;
        init();
	}
	
	public void init()
	{
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_vehicle_info);
        
        ImageView ivVehiculeImage = (ImageView) findViewById(R.id.vehicle_dialog_image);
        ivVehiculeImage.setImageBitmap(CacheLoader.getImagesStore(getContext(),vehicle.getPicture()));
        
		((TextView) findViewById(R.id.vehicle_dialog_model)).setText(vehicle.getModel());
		// categoryText returns a string resource id, which setText resolves to text.
		int categoryId = KeyzeeUtils.categoryText(vehicle.getCategory());
		((TextView) findViewById(R.id.vehicle_dialog_type)).setText(categoryId);
		// energyText also returns a string resource id.
		int textEnergyId = KeyzeeUtils.energyText(vehicle.getEnergy());
        ((TextView) findViewById(R.id.vehicle_dialog_fuel_type)).setText(textEnergyId);
		
        ((TextView) findViewById(R.id.vehicle_dialog_range)).setText(String.valueOf(vehicle.getRange()));
        ((TextView) findViewById(R.id.vehicle_dialog_badge)).setText(vehicle.getLicensePlate());
        
        /* activate dialog closing listener on button validation */
        ((Button) findViewById(R.id.reservation_btn_ok)).setOnClickListener(new View.OnClickListener() {
        	
        	
        	/**
			 * close the dialog box
			 */
        	@Override
        	public void onClick (View v)
        	{
        		DialogVehicle.this.hide();
        		// cancel also dismisses the dialog and fires any cancel listener that is set.
        		DialogVehicle.this.cancel();
        	}
		});
	}
}
