/*
 * Answers count and item lookups from an assignation list kept by reference, leaving row views to
 * the subclasses. MyMoveAdapter gets only the context.
 */
package be.valrania.mymove.adapter;

import android.content.Context;

import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;

import java.util.List;

/**
 * Base of the alternative time and vehicle lists: one row per assignation.
 */
public abstract class AlternativeAdapter extends MyMoveAdapter {

	protected List<KeyzeeAssignation> list;

	public AlternativeAdapter(Context context, List<KeyzeeAssignation> list) {
		super(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Typed as Object here, so callers cast the row back to KeyzeeAssignation.
		return list.get(position);
	}

}
