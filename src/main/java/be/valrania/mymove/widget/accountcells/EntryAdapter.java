/*
 * Adapter for side-menu rows with three view kinds: section headers, a login row and help rows.
 * getItemViewType sorts each item into a kind. getView inflates the matching layout only when no
 * recycled view is passed, then fills in its texts and icon.
 */
package be.valrania.mymove.widget.accountcells;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.valrania.mymove.R;

import java.util.List;

/**
 * Rows of the side menu. It works on the list it is given, so clear() empties the caller's list too.
 */
public class EntryAdapter extends ArrayAdapter<Item>
{
	private static final int	VIEW_SECTION	= 0;
	private static final int	VIEW_LOGIN		= 1;
	private static final int	VIEW_HELP		= 2;

	private LayoutInflater		inflater;

	public EntryAdapter(Context context, List<Item> items)
	{
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount()
	{
		// Must equal the number of distinct values getItemViewType can return, 0 to 2, because
		// ListView sizes its recycling pools from it.
		return 3;
	}

	@Override
	public int getItemViewType(int position)
	{
		Item item = getItem(position);
		if (item instanceof SectionItem)
		{
			return VIEW_SECTION;
		}
		// Any item that is not a SectionItem is cast to EntryItem, and every type other than
		// TYPE_LOGIN falls into the help kind.
		return ((EntryItem) item).type == EntryItem.TYPE_LOGIN ? VIEW_LOGIN : VIEW_HELP;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Item item = getItem(position);
		View v = convertView;
		switch (getItemViewType(position))
		{
			case VIEW_SECTION:
				// ListView passes back only a view of the same type, so a recycled view already
				// has the right layout.
				if (v == null)
					v = inflater.inflate(R.layout.list_section, parent, false);
				SectionItem section = (SectionItem) item;
				((ImageView) v.findViewById(R.id.section_ico)).setImageResource(section.iconId);
				((TextView) v.findViewById(R.id.section_title)).setText(section.title);
				break;
			case VIEW_LOGIN:
				if (v == null)
					v = inflater.inflate(R.layout.account_cell_login, parent, false);
				((TextView) v.findViewById(R.id.account_cell_logged_as)).setText(((EntryItem) item).title);
				((TextView) v.findViewById(R.id.account_cell_username)).setText(((EntryItem) item).subtitle);
				break;
			default:
				if (v == null)
					v = inflater.inflate(R.layout.account_cell_help, parent, false);
				((TextView) v.findViewById(R.id.account_cell_message)).setText(((EntryItem) item).title);
				break;
		}
		return v;
	}
}
