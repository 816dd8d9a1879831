/*
 * Pages through vehicle cards in a ViewPager, one card per assignation. Both constructors run
 * init, which preloads each vehicle's picture from the image cache. When a vehicle is given, init
 * also records the index of the assignation holding an equal vehicle, so the caller can open the
 * pager on it through getInitPosition. instantiateItem inflates and fills a card and passes
 * presses on its info and calendar buttons to the listener.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.valrania.mymove.R;
import be.valrania.mymove.components.ElementVehicle;
import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.utils.CacheLoader;

import java.util.List;

public class ImageVehicleAdapter extends PagerAdapter {

	private Context  context;

	private LayoutInflater mInflater;

	/**
	 * One cached picture per assignation, in the same order. Its length is the page count.
	 */
	private Bitmap[] myImage;
	private List<KeyzeeAssignation> assignations;
	private KeyzeeVehicle vehicle;
	/**
	 * Stays 0 when no vehicle was given or none matched. If several assignations hold an equal
	 * vehicle, the last match wins.
	 */
	private int initPosition;
	private ImageVehicleAdapterListener listener;

	

	public ImageVehicleAdapter(Context context, ImageVehicleAdapterListener listener, List<KeyzeeAssignation> assignations) {
		super();
		this.context = context;
		this.assignations = assignations;
		this.listener = listener;
		init();
	}
	
	public ImageVehicleAdapter(Context context, ImageVehicleAdapterListener listener, List<KeyzeeAssignation> assignations, KeyzeeVehicle vehicle) {
		super();
		this.context = context;
		this.assignations = assignations;
		this.vehicle = vehicle;
		this.listener = listener;
		init();
	}
	
	

	public void init() {
		
		
		mInflater = LayoutInflater.from(context);

		if(assignations != null) {
			myImage = new Bitmap[assignations.size()];
			for(int i = 0; i < assignations.size(); i++) {
				myImage[i] = CacheLoader.getImagesStore(context, assignations.get(i).getVehicle().getPicture());
				if(vehicle != null && assignations.get(i).getVehicle().equals(vehicle)) {
					initPosition = i;
				}
			}
		}

	}

	@Override
	public int getCount() {
		// Null assignations leave myImage null, which gives zero pages.
		return myImage != null ? myImage.length : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}



	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View view = mInflater.inflate(R.layout.l_element_vehicle_info, null, false);
		// ElementVehicle fills the card with the vehicle and whether it is available now.
		ElementVehicle e = new ElementVehicle(view);
		final KeyzeeAssignation keyzeeAssignation = assignations.get(position);
		e.setData(context, keyzeeAssignation.getVehicle(), keyzeeAssignation.isAvailableNow());
		e.getBtnInfoCar().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.setOnVehicleInfo(keyzeeAssignation);
				
			}
		});
		
		e.getBtnCalendar().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.setOnVehicleCalendar(keyzeeAssignation);
				
			}
		});
		
		
		// The pager needs the view added to the container. The same view is returned as the page
		// key, and isViewFromObject compares them by identity.
		container.addView(view);
		return view;
	}



	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	public int getInitPosition() {
		return initPosition;
	}

	public List<KeyzeeAssignation> getAssignations() {
		return assignations;
	}

}
