/*
 * Fills one vehicle widget group found inside a given view. The constructor looks up the picture,
 * info button, model and plate labels, and two calendar buttons. setData writes the model, plate
 * and cached picture, and may reveal one calendar button. getBtnCalendar then returns whichever
 * button is visible, so its result depends on earlier setData calls or on the layout's initial
 * visibility.
 */
package be.valrania.mymove.components;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.utils.CacheLoader;

public class ElementVehicle {

    private ImageView imgCar;
    private View btnInfoCar;
    private TextView txtCarModel;
    private TextView txtCarLicence;
    private Button btnAvailability;
    private Button btnUnavailability;

    /**
     * findViewById yields null for an id missing from the layout; only getBtnCalendar checks the
     * button fields for null before use.
     */
    public ElementVehicle(final View element) {
        this.imgCar = (ImageView) element.findViewById(R.id.element_vehicle_img_car);
        this.btnInfoCar = element.findViewById(R.id.element_vehicle_btn_info);
        this.txtCarModel = (TextView) element.findViewById(R.id.element_vehicle_txt_model);
        this.txtCarLicence = (TextView) element.findViewById(R.id.element_vehicle_txt_licence);
        this.btnAvailability = (Button) element.findViewById(R.id.element_vehicle_btn_availability);
        this.btnUnavailability = (Button) element.findViewById(R.id.element_vehicle_btn_unavailability);
    }

    /**
     *
     * @param vehicle
     * @param rent
     * - null : no calendar
     * - true : available
     * - false : unavailable
     */
    public void setData(final Context context, final KeyzeeVehicle vehicle, final Boolean rent) {
        this.txtCarModel.setText(vehicle.getModel());
        this.txtCarLicence.setText(vehicle.getLicensePlate());
        // The bitmap comes from CacheLoader, keyed by the vehicle's picture value rather than
        // loaded directly here.
        this.imgCar.setImageBitmap(CacheLoader.getImagesStore(context, vehicle.getPicture()));
        // Only VISIBLE is ever set; with rent null neither button changes, and with true or false
        // just the matching button is shown.
        if(rent != null) {
            if(rent) {
                this.btnAvailability.setVisibility(View.VISIBLE);
            }
            else {
                this.btnUnavailability.setVisibility(View.VISIBLE);
            }
        }
    }

    public ImageView getImgCar() {
        return imgCar;
    }

    public TextView getTxtCarModel() {
        return txtCarModel;
    }

    public TextView getTxtCarLicence() {
        return txtCarLicence;
    }

    public View getBtnInfoCar() {
        return btnInfoCar;
    }

    /**
     * If both buttons are visible the availability one wins; null comes back when neither is
     * visible or both lookups returned null.
     */
    public View getBtnCalendar() {
        return btnAvailability != null && btnAvailability.getVisibility() == View.VISIBLE ? btnAvailability :
               btnUnavailability != null && btnUnavailability.getVisibility() == View.VISIBLE ? btnUnavailability :
                null;
    }
}
