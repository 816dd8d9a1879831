/*
 * Builds the 24 hour rows of one week page. Each row is an hour label followed by seven
 * PlanningCell day cells, and each cell gets rectangle/paint pairs for its border strip, its free
 * background and the part of the hour each scheduled event covers. Rows are built once per hour
 * and cached, and paints and cell geometry are static, filled by initStatic during construction.
 * Tapping a day cell turns the tap's height into a minute of that hour. It then reports to the
 * CalendarListener either the event under that minute or a 30-minute free slot.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import be.valrania.mymove.R;
import be.valrania.mymove.components.CustomTextView;
import be.valrania.mymove.sdk.service.pojo.ScheduledEvent;
import be.valrania.mymove.utils.AndroidStringUtils;
import be.valrania.mymove.widget.accountcells.PlanningCell;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class CalendarRowHourAdapter extends BaseAdapter {

	/**
	 * Width in pixels of the left border strip. Free and event rectangles start at x = 1 so they
	 * never paint over it.
	 */
	private static final int BORDER_SIZE = 1;
	private static Paint availableBackground;
	private static Paint unavailableBackground;

	private static Paint unSelectableBackground;
	private static Paint delimiterBackground;
	private static Paint border;

	/**
	 * These statics are shared by every instance and filled once by the first instance's
	 * initStatic(), entireCell again by an instance with another cell width.
	 */
	private static Integer mHeightCell;

	private static Rect entireCell;
	private static Rect borderCell;

	/**
	 * Each row spans one hour, so pixel offsets scale by mHeightCell / 60 per minute.
	 */
	private static final int MINUTE_BY_CELL = 60;

	private int mWidthFirstCell;
	private int mWidthOtherCell;
	private Context mContext;
	private List<ScheduledEvent> mItems;
	private CalendarWeekAdapter.CalendarListener listener;
	private DateTime dateWeek;
	/**
	 * One cached row per hour, sized in the constructor from getCount().
	 */
	private View[] containers;

	public CalendarRowHourAdapter(Context context, CalendarWeekAdapter.CalendarListener listener,
			DateTime dateWeek, List<ScheduledEvent> items, int widthFirstCell,
			int widthOtherCell) {
		super();
		mContext = context;
		this.listener = listener;
		this.dateWeek = dateWeek;
		mItems = items;
		mWidthFirstCell = widthFirstCell;
		mWidthOtherCell = widthOtherCell;
		containers = new View[getCount()];
		// Must run before any getView call, because both cell builders read mHeightCell,
		// entireCell, borderCell and the paints.
		initStatic();
	}

	/**
	 * convertView is ignored. Each hour's row is built on its first request, and later calls
	 * return the same instance.
	 */
	public View getView(int hourPosition, View convertView, ViewGroup parent) {
		if (containers[hourPosition] == null) {
			LinearLayout row = new LinearLayout(mContext);
			row.addView(createHourCell(hourPosition));
			for (int i = 0; i < CalendarWeekAdapter.NBR_OF_DAY; i++) {
				row.addView(createDayCell(hourPosition, i));
			}
			containers[hourPosition] = row;
		}
		return containers[hourPosition];
	}

	@Override
	public int getCount() {
		// Fixed at one row per hour of the day, and the constructor relies on this when sizing
		// containers.
		return 24;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private CustomTextView createHourCell(int position) {
		CustomTextView cell = new CustomTextView(mContext);
		ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
		lp.width = mWidthFirstCell;
		lp.height = mHeightCell.intValue();
		cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
				.getDimensionPixelSize(R.dimen.calendar_row_txt_size));
		cell.setTextColor(mContext.getResources().getColor(
				R.color.planning_hour_txt));
		cell.setBackgroundColor(mContext.getResources().getColor(
				R.color.planning_hour_background));
		cell.setLayoutParams(lp);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);

		cell.setText(String.valueOf(AndroidStringUtils.getNumberWithZeros(position, 2)));

		return cell;
	}

	private View createDayCell(int hour, int day) {
		// Cell start is the week start plus day days and hour hours, with minutes and millis
		// zeroed and seconds left as they are. The cell ends one hour later.
		DateTime currentDateCellBegin = dateWeek.plusDays(day).plusHours(hour)
				.withMillisOfSecond(0).withMinuteOfHour(0);
		DateTime currentDateCellEnd = currentDateCellBegin.plusHours(1);
		// Pairs are added in this order: the border strip, the full free background, then each
		// overlapping event's rectangle, each followed by its bottom line when it has one.
		List<Pair<Rect, Paint>> rects = new ArrayList<Pair<Rect, Paint>>();

		rects.add(new Pair<Rect, Paint>(borderCell, border));

		rects.add(chooseColorEvent(null, entireCell));

		for (ScheduledEvent event : mItems) {
			DateTime eventBegin = event.getBeginDate();
			DateTime eventEnd = event.getEndDate();

			// An event overlaps the cell if it starts before the cell's end (or ends exactly at
			// it) and ends after the cell's start (or begins exactly at it). For the 10:00–11:00
			// cell, 10:30–11:00 is drawn and 11:00–12:00 is not.
			boolean isOnStart = event.getBeginDate().isBefore(
					currentDateCellEnd)
					|| currentDateCellEnd.isEqual(event.getEndDate());
			boolean isOnEnd = event.getEndDate().isAfter(currentDateCellBegin)
					|| currentDateCellBegin.isEqual(event.getBeginDate());
			if (isOnStart && isOnEnd) {

				int minuteStartEvent = Minutes.minutesBetween(
						currentDateCellBegin, eventBegin).getMinutes();
				int minuteEndEvent = Minutes.minutesBetween(
						currentDateCellBegin, eventEnd).getMinutes();

				// Clamps to the cell's own hour. For an event from 09:30 to 10:45 in the 10:00
				// cell, the start −30 becomes 0 and the end stays 45.
				if (minuteStartEvent < 0) {
					minuteStartEvent = 0;
				}
				if (minuteEndEvent < 0 || minuteEndEvent > MINUTE_BY_CELL) {
					minuteEndEvent = MINUTE_BY_CELL;
				}

				// Converts minutes to pixels, truncating. With mHeightCell 120, 45 minutes gives
				// 2.0 × 45 = bottom 90 and 0 minutes gives top 0.
				int bottom = new Float(new Float(mHeightCell) / MINUTE_BY_CELL
						* minuteEndEvent).intValue();
				int top = new Float(new Float(mHeightCell) / MINUTE_BY_CELL
						* minuteStartEvent).intValue();
				Rect r = new Rect(BORDER_SIZE, top, mWidthOtherCell, bottom);

				rects.add(chooseColorEvent(event, r));
				// A 3-pixel line in the border paint marks the event's end, unless the event fills
				// the cell to its bottom.
				if (bottom != mHeightCell) {
					Rect r1 = new Rect(BORDER_SIZE, bottom - 3,
							mWidthOtherCell, bottom);

					rects.add(new Pair<Rect, Paint>(r1, border));
				}
			}
		}
		PlanningCell cell = new PlanningCell(mContext, rects);

		ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.width = mWidthOtherCell;
		lp.height = mHeightCell;

		cell.setLayoutParams(lp);

		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlanningCell cell = (PlanningCell) v;
				int[] viewPosition = new int[2];
				// The tap's offset inside the cell is the raw Y of the cell's getLastEvent() minus
				// the cell's top on screen.
				MotionEvent lastEvent = cell.getLastEvent();
				v.getLocationOnScreen(viewPosition);
				float yEvent = lastEvent.getRawY() - viewPosition[1];
				// Pixels back to minutes: with mHeightCell 120, a tap 60 px down gives 60 / 120 ×
				// 60 = 30, so 10:30 in the 10:00 cell.
				DateTime dateBeginPosition = currentDateCellBegin
						.plusMinutes(new Float((float) MINUTE_BY_CELL / mHeightCell
								* yEvent).intValue());
				boolean isOn;
				ScheduledEvent currentEvent = null;
				// The comparisons are strict, so a tap exactly on an event's begin or end counts
				// as free. When events overlap the tap, the last match in mItems is reported.
				for (ScheduledEvent event : mItems) {
					isOn = dateBeginPosition.isAfter(event.getBeginDate())
							&& dateBeginPosition.isBefore(event.getEndDate());
					if (isOn) {
						currentEvent = event;
					}
				}

				// No event covers the tapped minute, so a free slot is proposed.
				if (currentEvent == null) {

					DateTime start = currentDateCellBegin;
					// Single pass: each event that begins before the tapped time and ends after the
					// start moves the start to its end, so the start passes every event before the
					// tap. The free slot then starts one minute later and lasts 30 minutes.
					for (ScheduledEvent event : mItems) {
						isOn = event.getBeginDate().isBefore(dateBeginPosition) && event.getEndDate().isAfter(start);
						if (isOn) {
							start = event.getEndDate();
						}
					}
					start= start.plusMinutes(1);
					listener.onAvailable(start, start.plusMinutes(30));

				} else {
					// Reported for any covering event, whether or not it has a reservation id.
					listener.onUnavailable(currentEvent);
				}
			}
		});
		return cell;
	}

	/**
	 * A null event selects the available paint. An event without a reservation id selects the
	 * unselectable paint, and one with an id selects the unavailable paint.
	 */
	private Pair<Rect, Paint> chooseColorEvent(ScheduledEvent event, Rect rect) {

		if (event == null) {
			return new Pair<Rect, Paint>(rect, availableBackground);
		} else {
			if (event.getReservationId() == null) {
				return new Pair<Rect, Paint>(rect, unSelectableBackground);
			} else {
				return new Pair<Rect, Paint>(rect, unavailableBackground);
			}
		}
	}

	/**
	 * Every paint is created only while still null and uses FILL style, so colors come from the
	 * resources of the first Context that reaches this.
	 */
	private void initStatic() {
		if (availableBackground == null) {
			availableBackground = new Paint();
			availableBackground.setColor(mContext.getResources().getColor(
					R.color.planning_cell_available_background));
			availableBackground.setStyle(Paint.Style.FILL);
		}

		if (unavailableBackground == null) {
			unavailableBackground = new Paint();
			unavailableBackground.setColor(mContext.getResources().getColor(
					R.color.planning_cell_unavailable_background));
			unavailableBackground.setStyle(Paint.Style.FILL);
		}

		if (unSelectableBackground == null) {
			unSelectableBackground = new Paint();
			unSelectableBackground
					.setColor(mContext
							.getResources()
							.getColor(
									R.color.planning_cell_unselectable_background));
			unSelectableBackground.setStyle(Paint.Style.FILL);
		}

		if (delimiterBackground == null) {
			delimiterBackground = new Paint();
			delimiterBackground
					.setColor(mContext.getResources()
							.getColor(
									R.color.planning_cell_delimiter_background));
			delimiterBackground.setStyle(Paint.Style.FILL);
		}

		if (border == null) {
			border = new Paint();
			border.setColor(mContext.getResources().getColor(
					R.color.planning_cell_border));
			border.setStyle(Paint.Style.FILL);
		}

		// Row height in pixels from calendar_row_height, used for every cell and for all
		// minute/pixel conversions.
		if (mHeightCell == null) {
			mHeightCell = mContext.getResources().getDimensionPixelSize(
					R.dimen.calendar_row_height);

		}
		if (entireCell == null || entireCell.right != mWidthOtherCell) {
			// The cell rectangles keep the height from the instance that first ran this method.
			// An instance with another cell width makes a new available rectangle of its width.
			entireCell = new Rect(BORDER_SIZE, 0, mWidthOtherCell, mHeightCell);
		}
		// Border strip: x from 0 to BORDER_SIZE over the full row height.
		if (borderCell == null) {
			borderCell = new Rect(0, 0, BORDER_SIZE, mHeightCell);
		}
	}
}
