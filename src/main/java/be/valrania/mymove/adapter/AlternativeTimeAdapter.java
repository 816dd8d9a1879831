/*
 * Shows each KeyzeeAssignation of the inherited list as a row holding its begin and end dates,
 * each formatted by AndroidDateUtils.formatDate.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;
import be.valrania.mymove.utils.AndroidDateUtils;

import java.util.List;

public class AlternativeTimeAdapter extends AlternativeAdapter {

	public AlternativeTimeAdapter(Context context,
			List<KeyzeeAssignation> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		KeyzeeAssignation entry = list.get(position);

		// Inflates list_time only when the list passes no recycled row. A recycled row keeps its
		// layout and only its two texts are overwritten, so it must already hold both time_list
		// ids.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.list_time, null);
		}
		((TextView) convertView.findViewById(R.id.time_list_start))
				.setText(AndroidDateUtils.formatDate(entry.getBeginDate()));
		((TextView) convertView.findViewById(R.id.time_list_end))
				.setText(AndroidDateUtils.formatDate(entry.getEndDate()));

		// Runs after the texts are set, so the inherited setBackgroundByPosition gets the filled
		// row and its position.
		setBackgroundByPosition(convertView, position);
		return convertView;
	}

}
