/*
 * Custom view that paints a fixed list of rectangle and paint pairs and keeps its own copy of the
 * most recent touch. onDraw walks the list on every frame, so a later pair paints over an earlier
 * one. onTouchEvent swaps in a fresh copy and still hands the event to View, which performs the
 * click, so a click listener can then call getLastEvent.
 */
package be.valrania.mymove.widget.accountcells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * One day-hour cell of the planning: draws its rectangles in list order and keeps the last touch so
 * a click handler can tell where the cell was hit.
 */
public class PlanningCell extends View
{
	private List<Pair<Rect, Paint>>	rects;
	private MotionEvent				lastEvent;

	public PlanningCell(Context context, List<Pair<Rect, Paint>> rects)
	{
		super(context);
		this.rects = rects;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		for (Pair<Rect, Paint> r : rects)
		{
			canvas.drawRect(r.first, r.second);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The framework recycles the event after dispatch, and the click runs later: keep a copy.
		if (lastEvent != null)
		{
			// The earlier copy belongs to this view alone, so it is released before being
			// replaced.
			lastEvent.recycle();
		}
		lastEvent = MotionEvent.obtain(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Null until the cell has been touched.
	 */
	public MotionEvent getLastEvent()
	{
		return lastEvent;
	}
}
