/*
 * Puts each string of the array into the list_item_section_text view of a list_item_section row.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import be.valrania.mymove.R;

/**
 * One text row per string.
 */
public class SimpleArrayAdapter extends ArrayAdapter<String> {

	public SimpleArrayAdapter(Context context, String[] items) {
		super(context, R.layout.list_item_section, R.id.list_item_section_text, items);
	}

}
