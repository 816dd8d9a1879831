/*
 * Supplies BaseAdapter's count, item and id lookups from a list held by reference, not copied, so
 * later changes to that list show through. Subclasses write getView with the shared context and
 * inflater.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list of items; subclasses only build the views.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<T> mItems;

	public AbstractListAdapter(Context context, List<T> items) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the row position, so an item's id changes when the list is reordered or
		// shortened.
		return position;
	}
}
