/*
 * Splits the reservation list into pager pages of six cells, each page a GridView driven by a
 * GridKeyAdapter. The first page holds the new-reservation cell and five reservations. drawKeys
 * sets the list, and because getItemPosition returns POSITION_NONE, the pager then rebuilds every
 * page. Live grids are kept by page index so rotate can animate the current page and its
 * neighbours.
 */
package be.valrania.mymove.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.Bookings;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;

import java.util.ArrayList;
import java.util.List;

public class KeyAdapter extends PagerAdapter {



	private List<KeyzeeReservation> mKeys;

	private SparseArray<GridView> grids = null;

	private LayoutInflater mInflater;

	private Bookings mContext;

	final static int NBR_ELEMENT_BY_PAGE = 6;

	public KeyAdapter(Bookings context) {
		super();
		mInflater = LayoutInflater.from(context);
		mContext = context;
		grids = new SparseArray<GridView>();
	}

	public void drawKeys(List<KeyzeeReservation> mKeys) {
		this.mKeys = mKeys;
		notifyDataSetChanged();
	}

	/**
	 * Returns the reservations shown on the given page; the first page
	 * holds one less because of the "new reservation" cell.
	 */
	private List<KeyzeeReservation> getKeys(int position) {
		int maxElement;
		int j;
		if(position == 0){
			maxElement = NBR_ELEMENT_BY_PAGE -1;
		}
		else {
			maxElement = NBR_ELEMENT_BY_PAGE;
		}
		if(position == 0) {
			j = 0;
		}
		else {
			// Later pages start after the five reservations of page 0, so page 1 starts at index 5
			// and page 2 at index 11.
			j = position * NBR_ELEMENT_BY_PAGE - 1;
		}
		List<KeyzeeReservation> mReservation = new ArrayList<KeyzeeReservation>();
		// Stops at the end of the list, so the last page may hold fewer reservations.
		for(int i = 0;j < mKeys.size() && i < maxElement; i++,j++) {
			mReservation.add(mKeys.get(j));
		}
		return mReservation;

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View view = mInflater.inflate(R.layout.key_view, null);
		GridView grid = (GridView) view.findViewById(R.id.grid_key);

		grid.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for ACTION_MOVE consumes drags, so the grid itself does not
				// scroll; taps still pass through.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});

		container.addView(view);


		GridKeyAdapter adapter = new GridKeyAdapter(mContext, getKeys(position), position);
		grid.setAdapter(adapter);
		grids.put(position, grid);

		return view;
	}

	@Override
	public int getCount() {
		// A null list gives no page, and an empty list gives one page holding just the
		// new-reservation cell. Otherwise one extra cell is counted for that button: 5
		// reservations fit on 1 page, while 6 need 2.
		return mKeys != null ? mKeys.isEmpty() ? 1 : (int) Math.ceil((double)(mKeys.size() + 1)/ NBR_ELEMENT_BY_PAGE) : 0;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
		grids.remove(position);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	/**
	 * Neighbouring pages may already be laid out off screen, so they are rotated too. Page indexes
	 * with no grid are skipped.
	 */
	public void rotate(int page, float start, float end) {
		GridView grid = grids.get(page);
		if(grid != null) {
			((GridKeyAdapter) grid.getAdapter()).rotate(start, end);
		}
		grid = grids.get(page - 1);
		if(grid != null) {
			((GridKeyAdapter) grid.getAdapter()).rotate(start, end);
		}
		grid = grids.get(page + 1);
		if(grid != null) {
			((GridKeyAdapter) grid.getAdapter()).rotate(start, end);
		}
	}

}
