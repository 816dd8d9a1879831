/*
 * Pages one full week per page between startDate and endDate. Each page is inflated once and
 * cached, with a header (a month cell plus seven day labels in the authenticated user's language)
 * and a ListView of CalendarRowHourAdapter hour rows. The vertical scroll position is shared
 * through positionList and offsetPositionList. A list that stops scrolling stores its first
 * visible row and offset and pushes them to the pages on either side, and each newly built page
 * starts at the stored position.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import be.valrania.mymove.R;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.components.CustomTextView;
import be.valrania.mymove.sdk.service.pojo.ScheduledEvent;
import be.valrania.mymove.utils.AndroidDateUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class CalendarWeekAdapter extends PagerAdapter {

	public static int NBR_OF_DAY = 7;
	/**
	 * One hour column plus the days, so 8, used only to size the first column.
	 */
	public static int MAX_NBR_OF_COLUMN = NBR_OF_DAY + 1;

	/**
	 * Shared first visible hour row and its pixel offset, applied by changePositionList.
	 */
	private int positionList = 0;
	private int offsetPositionList = 0;

	private Context context;
	private LayoutInflater mInflater;
	private List<ScheduledEvent> scheduledEvents;

	private int widthFirstCell;
	private int widthOTherCell;

	private CalendarListener listener;

	private DateTime startDate;
	private DateTime endDate;

	private View[] containers;

	public interface CalendarListener {
		public void onAvailable(DateTime begin, DateTime end);

		public void onUnavailable(ScheduledEvent event);
	}

	public CalendarWeekAdapter(Context context, CalendarListener listener,
			DateTime initialBeginDate, DateTime startDate, DateTime endDate,
			List<ScheduledEvent> scheduledEvents, float widthScreen) {
		this.context = context;
		this.listener = listener;
		mInflater = LayoutInflater.from(context);
		this.startDate = startDate;
		this.endDate = endDate;
		// getCount() reads startDate and endDate, so both must be assigned before this line.
		containers = new View[getCount()];
		this.scheduledEvents = scheduledEvents;
		// Starts the lists two hours before the initial hour, so 09:xx gives row 7. Hours 0 and 1
		// give a negative row.
		positionList = initialBeginDate.hourOfDay().get() - 2;
		// For widthScreen 1080, the first cell is 1080 / 8 / 1.5 = 90 and the others are (1080 −
		// 90) / 7 = 141 after truncation, leaving 3 px unused.
		this.widthFirstCell = new Float(widthScreen / MAX_NBR_OF_COLUMN / 1.5)
				.intValue();
		this.widthOTherCell = new Float(
				(widthScreen - this.widthFirstCell) / NBR_OF_DAY).intValue();
	}

	@Override
	public int getCount() {
		// Whole weeks only: 20 days give 2 pages with the remaining days dropped, and fewer than 7
		// days give 0.
		return Days.daysBetween(startDate, endDate).getDays() / NBR_OF_DAY;

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A page is built once. destroyItem only detaches it, so coming back reuses the cached
		// view.
		if (containers[position] == null) {
			DateTime currentWeek = startDate.plusDays(NBR_OF_DAY * position);
			View v = mInflater.inflate(R.layout.l_planning_week, null, false);

			createHeader(v, currentWeek);
			createList(v, position, currentWeek);
			containers[position] = v;
			// Called after the page is stored in containers, so the new list jumps to the shared
			// scroll position.
			changePositionList(position);
		}
		container.addView(containers[position]);
		return containers[position];
	}

	private void createHeader(View v, DateTime pageWeek) {
		LinearLayout layoutHeader = (LinearLayout) v
				.findViewById(R.id.planning_pager_panel_header);
		CustomTextView month = createHeaderCell(true);
		// Casts the context to KeyzeeApplication, so the adapter must receive the application
		// context or this throws ClassCastException.
		month.setText(AndroidDateUtils.formatCalendarMonth((pageWeek),
				((KeyzeeApplication) context).getService().getAuthenticatedUser()
						.getLanguage()));
		layoutHeader.addView(month);
		for (int i = 0; i < NBR_OF_DAY; i++) {
			CustomTextView day = createHeaderCell(false);
			day.setText(AndroidDateUtils.formatCalendarDay(pageWeek,
					((KeyzeeApplication) context).getService().getAuthenticatedUser()
							.getLanguage()));
			layoutHeader.addView(day);
			// Joda DateTime is immutable, so this only advances the local date for the next header
			// cell.
			pageWeek = pageWeek.plusDays(1);
		}
	}

	private CustomTextView createHeaderCell(boolean isMonth) {
		CustomTextView cell = new CustomTextView(context);
		ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.width = isMonth ? widthFirstCell : widthOTherCell;
		cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
				.getDimensionPixelSize(R.dimen.calendar_header_txt_size));
		cell.setGravity(Gravity.CENTER);
		cell.setLayoutParams(lp);
		return cell;
	}

	private void createList(View v, int position, DateTime currentWeek) {

		ListView list = (ListView) v.findViewById(R.id.planning_pager_list_week);
		// Each page gets its own row adapter starting at that week, sharing the same events list
		// and cell widths.
		list.setAdapter(new CalendarRowHourAdapter(context, listener,
				currentWeek, scheduledEvents, widthFirstCell, widthOTherCell));
		list.setOnScrollListener(new OnScrollListenerImpl(position));
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}

	public void changePositionList(int positionToSet) {
		// Skips neighbours past either end and pages not built yet. Unbuilt pages get the shared
		// position when instantiateItem creates them.
		if (positionToSet >= 0 && positionToSet < containers.length) {
			View v = containers[positionToSet];
			if (v != null) {
				((ListView) v.findViewById(R.id.planning_pager_list_week))
						.setSelectionFromTop(positionList, offsetPositionList);
			}
		}
	}

	private class OnScrollListenerImpl implements AbsListView.OnScrollListener {

		private int position;

		public OnScrollListenerImpl(int position) {
			this.position = position;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// State is saved only once scrolling settles, not on every scroll step.
			if (scrollState == SCROLL_STATE_IDLE) {
				View v = view.getChildAt(0);
				positionList = view.getFirstVisiblePosition();
				// Top of the first visible child, or 0 when the list shows no child.
				offsetPositionList = (v == null) ? 0 : v.getTop();

				// Only the two adjacent pages are realigned. Farther built pages keep their old
				// position.
				changePositionList(position + 1);
				changePositionList(position - 1);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// do nothing
		}
	}
}
