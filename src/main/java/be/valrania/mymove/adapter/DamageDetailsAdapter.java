/*
 * Shows a read-only list of title and value pairs, where the titles may be left out entirely.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrania.mymove.R;

public class DamageDetailsAdapter extends MyMoveAdapter {


	private String[] titles;
	private String[] values;
	

	public DamageDetailsAdapter(Context context, String[] titles, String[] values ) {
		super(context);
		this.titles = titles;
		this.values = values;
	}

	@Override
	public int getCount() {
		// Without titles, every value gets a row. Otherwise the shorter array sets the count, so 5
		// titles and 3 values give 3 rows.
		return titles==null?values.length : Math.min(titles.length, values.length);
	}

	@Override
	public Object getItem(int position) {
		return values[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given and inflates a new one only otherwise.
		View v = convertView!=null?
				 convertView : LayoutInflater.from(context).inflate(R.layout.damage_information_details, parent, false);
		TextView tv = (TextView)v.findViewById(R.id.information_title);
		TextView subtitle = (TextView)v.findViewById(R.id.information_subtitle);
		if(titles!=null){
			tv.setVisibility(View.VISIBLE);
			tv.setText(titles[position]);
		} else tv.setVisibility(View.GONE);
		// A null value is shown as the fixed text "Unknown".
		if(values[position]!=null){
			subtitle.setText(values[position]);
		} else subtitle.setText("Unknown");
		
		return v;
	}
}
