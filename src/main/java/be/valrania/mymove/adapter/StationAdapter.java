/*
 * Lists stations, showing each one's name and address in a station_list_cell row.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;

import java.util.List;

public class StationAdapter extends AbstractListAdapter<KeyzeeStation>{

	public StationAdapter(Context context, List<KeyzeeStation> items) {
		super(context, items);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		// A recycled row is reused as is and only its texts are reset. A new row is inflated
		// without a parent.
		if(convertView==null)
			vi = mInflater.inflate(R.layout.station_list_cell, null);

		TextView name = (TextView)vi.findViewById(R.id.stationName);
		TextView address = (TextView)vi.findViewById(R.id.stationAddress);

		name.setText(getItem(position).getName());
		address.setText(getItem(position).getAddress());
		return vi;
	}

}
