/*
 * Shows each KeyzeeAssignation as a vehicle row: the vehicle picture read through
 * CacheLoader.getImagesStore, a "model | plate" line, and a type line built from string resources
 * that KeyzeeUtils picks by category and energy. A recycled row view is reused and only its
 * contents are replaced.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.utils.CacheLoader;
import be.valrania.mymove.utils.KeyzeeUtils;

import java.util.List;

public class AlternativeVehicleAdapter extends AlternativeAdapter {

	public AlternativeVehicleAdapter(Context context,
			List<KeyzeeAssignation> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		KeyzeeAssignation entry = list.get(position);

		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.list_vehicle, null);
		}

		// getVehicle() is dereferenced without a check, so an assignation with no vehicle throws a
		// NullPointerException here. The type line is the category text, then "( ", then the
		// energy string, then ")".
		KeyzeeVehicle vehicle = entry.getVehicle();
		((ImageView) convertView.findViewById(R.id.vehicle_list_image))
				.setImageBitmap(CacheLoader.getImagesStore(context,
						vehicle.getPicture()));
		((TextView) convertView.findViewById(R.id.vehicle_list_model))
				.setText(vehicle.getModel() + " | " + vehicle.getLicensePlate());

		((TextView) convertView.findViewById(R.id.vehicle_list_type))
				.setText(context.getText(KeyzeeUtils.categoryText(vehicle
						.getCategory()))
						+ "( "
						+ context.getString(KeyzeeUtils.energyText(vehicle
								.getEnergy())) + ")");

		// Row background is set last, from the position, through the inherited
		// setBackgroundByPosition.
		setBackgroundByPosition(convertView, position);
		return convertView;
	}

}
