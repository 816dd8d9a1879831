/*
 * Lists form rows with a title and an optional subtitle. A non-null subtitle marks the row done:
 * it shows the ok marker and the subtitle text. A null subtitle shows the image marker and hides
 * the subtitle. Titles set the row count, so subtitles must be at least as long.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.valrania.mymove.R;

public class DamageInformationAdapter extends MyMoveAdapter {

	int color;
	private String[] titles;
	private String[] subtitles;

	public DamageInformationAdapter(Context context, String[] titles, String[] subtitles) {
		// -1 as an ARGB int is opaque white, used for both text colors.
		this(context,titles, subtitles, -1);
	}
	public DamageInformationAdapter(Context context, String[] titles, String[] subtitles, int color) {
		super(context);
		this.color = color;
		this.titles = titles;
		this.subtitles = subtitles;
	}

	@Override
	public int getCount() {
		return titles==null?0:titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles==null?null:titles[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on every call and never reuses convertView, so visibility state
		// never carries over between rows.
		View v = LayoutInflater.from(context).inflate(R.layout.damage_information, parent, false);
		TextView tv = (TextView)v.findViewById(R.id.information_title);
		tv.setText((String)getItem(position));
		tv.setTextColor(color);
		ImageView img = (ImageView)v.findViewById(R.id.img_accessory);
		TextView ok = (TextView)v.findViewById(R.id.ok_accessory);
		TextView subtitle = (TextView)v.findViewById(R.id.information_subtitle);
		subtitle.setTextColor(color);
		subtitle.setText(subtitles[position]);
		
		if(subtitles[position]!=null){
			img.setVisibility(View.GONE);
			ok.setVisibility(View.VISIBLE);
			if(subtitles[position] != null)
				subtitle.setVisibility(View.VISIBLE);
		} else {
			img.setVisibility(View.VISIBLE);
			ok.setVisibility(View.GONE);
			subtitle.setVisibility(View.GONE);
		}
		
		// Odd rows, such as positions 1 and 3, get a faint translucent black background that
		// stripes the list.
		if(position%2 == 1){
			v.setBackgroundColor(0x19000000);
		}
		
		return v;
	}
	/**
	 * Replaces only the subtitle array. The caller must call notifyDataSetChanged afterwards, as
	 * CheckAddDamageAdapter does.
	 */
	public void setValues(String[] infos) {
		subtitles = infos;
	}

}
