/*
 * Builds the six cells of one page of the reservation-key grid and animates their images.
 * KeyAdapter creates one instance per pager page, passing that page's reservations and the page
 * index. getView hands work to createView, which picks one of four layouts: the new-reservation
 * cell, an empty cell, a locate cell or a plain key cell. createView then sizes the cell from a
 * dimension resource and keeps a weak reference to it. The views list is shared by getView, which
 * reuses a cell that is still live, and rotate, which animates every live cell. Clicks on a cell
 * are passed to the Bookings activity.
 */
package be.valrania.mymove.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.Bookings;
import be.valrania.mymove.sdk.enums.KeyzeeReservationStatus;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.utils.AndroidDateUtils;
import be.valrania.mymove.utils.CacheLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class GridKeyAdapter extends BaseAdapter {

	/**
	 * Reservations for this page only, as sliced by KeyAdapter.getKeys: up to five on page 0 and
	 * up to six on later pages.
	 */
	private List<KeyzeeReservation> mReservation;
	/**
	 * Cells in the order createView built them. Weak references let a cell be collected once the
	 * grid drops it, and getView then builds a new one.
	 */
	private List<WeakReference<View>> views;
	private Bookings mContext;
	/**
	 * Index of this page in KeyAdapter. Page 0 uses its first cell for the new-reservation button.
	 */
	private int position;


	public GridKeyAdapter(Bookings context, List<KeyzeeReservation> list, int position) {
		super();
		mReservation = list;
		mContext = context;
		this.position = position;
		this.views = new ArrayList<WeakReference<View>>();
	}

	@Override
	public Object getItem(int position) {
		// Selon la position sur un key
		return mReservation != null && position < mReservation.size() && position >= 0 ?  mReservation.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the page index, not a cell position.
	 */
	public int getPosition() {
		return this.position;
	}

	/**
	 * Returns the cell cached at this index while it is still reachable; convertView is not used.
	 * If building the cell throws, the exception goes on to the grid with its cause, as the grid
	 * cannot take a null cell.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vkey = null;
		try {
			// The size check guards the list lookup. A reference cleared by the collector gives
			// null, so the code goes on to build a fresh cell.
			if(views.size() > position) {
				vkey = views.get(position).get();
				if(vkey != null) {
					return vkey;
				}
			}
			vkey = createView(position, parent);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
		return vkey;
	}


	private View createView(int position, ViewGroup parent) {
		View vkey = null;
		KeyzeeReservation rs;
		DateTime locationViewToShow = null;

		// Cell 0 of page 0 is always the new-reservation button.
		if(this.position == 0 && position == 0) {
			vkey = createNewKeyView(position, parent);
		}
		else if((this.position >= 1 && position >= mReservation.size()) || position > mReservation.size()) {
			vkey = createEmptyKeyView(position, parent);
		}
		else {
			// The first page starts with the "new reservation" cell
			if(this.position == 0) {
				position --;
			}
			rs = mReservation.get(position);
			// The locate cell becomes available the buffer's number of minutes before the start. A
			// 10:00 start with a buffer of 30 switches at 9:30.
			locationViewToShow = rs.getRequestData().getStartDate().plusMinutes(-rs.getBufferLocationFunctionality());

			// The locate layout needs all three: the location feature is on, that moment has
			// passed, and the status is CREATED or READY. Every other reservation gets the plain
			// key layout.
			if(rs.isActivateLocationFunctionality() && locationViewToShow.isBeforeNow() && (rs.getStatus() == KeyzeeReservationStatus.CREATED || rs.getStatus() == KeyzeeReservationStatus.READY)) {
				vkey = createKeyLocateView(rs, position, parent);
			}
			else {
				vkey = createKeyView(rs, position, parent);
			}
		}

		if(vkey != null) {

			DisplayMetrics metrics = new DisplayMetrics();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Dimension string ends with a 3-character unit suffix
			String string = mContext.getResources().getString(R.dimen.grid_view_margin_top);
			double height = Double.parseDouble(string.substring(0, string.length() - 3));
			int mHeight;
	
			// The number left after the suffix picks the cell height: 131 gives 160dp, 175 gives
			// 205dp, and any other value gives 253dp. Each is converted to pixels by the screen
			// density, so with density 2.0 the 131 case gives 320 px.
			if(Double.compare(height, 131) == 0) {
				mHeight = (int) (160* metrics.density);
			}
			else if(Double.compare(height, 175) == 0) {
				mHeight = (int) (205* metrics.density);
			}
			else {
				mHeight = (int) (253* metrics.density);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight); 
			// A GridView child needs AbsListView.LayoutParams, built here from MATCH_PARENT width
			// and the computed height.
			vkey.setLayoutParams(new AbsListView.LayoutParams(params));

			// Only cells built here are cached, which lets rotate reach them and getView reuse
			// them.
			views.add(new WeakReference<View>(vkey));
		}

		return vkey;
	}

	private View createEmptyKeyView(int position, ViewGroup parent) {
		return LayoutInflater.from(mContext).inflate(R.layout.item_key_empty, parent, false);
	}

	private View createNewKeyView(int position, ViewGroup parent) {
		View vkey;
		vkey = LayoutInflater.from(mContext).inflate(R.layout.item_new_reservation, parent, false);
		vkey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.keyCreation();
			}

		});
		return vkey;
	}
	private View createKeyView(final KeyzeeReservation rs, int position, ViewGroup parent) {
		View vkey;
		vkey = LayoutInflater.from(mContext).inflate(R.layout.item_key_info, parent, false);
		TextView carName = (TextView) vkey.findViewById(R.id.item_key_model_txt);
		TextView carTime = (TextView) vkey.findViewById(R.id.item_key_date_txt);
		TextView carBadge = (TextView) vkey.findViewById(R.id.item_key_badge_txt);

		carName.setText(rs.getVehicle().getModel());

		// The badge font is loaded from assets every time a cell is built, with its asset path
		// taken from a string resource.
		Typeface font = Typeface.createFromAsset(mContext.getAssets(), mContext.getResources().getString(R.string.badge_font_name));

		carTime.setVisibility(View.GONE);
		carBadge.setVisibility(View.VISIBLE);
		carBadge.setTypeface(font);


		// Expiry wins over status: an expired reservation always shows the expired badge, whatever
		// its status.
		if(rs.isExpired()) {
			carBadge.setBackgroundResource(R.drawable.badge_expired);
			carBadge.setText(mContext.getResources().getString(R.string.badge_expired));
		}
		else {
			// Any status not handled below leaves the badge visible with whatever text and
			// background the layout gives it.
			switch(rs.getStatus()) {
			case READY:
			case IN_USE:
				carBadge.setBackgroundResource(R.drawable.badge_ready);
				carBadge.setText(mContext.getResources().getString(R.string.badge_ready));
				break;
			case CREATED:
				// A CREATED reservation shows its start date instead of a badge.
				DateTime startDate = rs.getRequestData().getStartDate();
				carTime.setVisibility(View.VISIBLE);
				carBadge.setVisibility(View.GONE);
				// Moves the date up by 3 pixels from the layout's top padding and sets the other
				// three sides to 0.
				carTime.setPadding(0, carTime.getPaddingTop() -3, 0, 0);
				// Dates in the current year use formatKeyFullDate; dates in other years use
				// formatKeySimpleDate.
				if(startDate.getYear() == DateTime.now().getYear()) {
					carTime.setText(AndroidDateUtils.formatKeyFullDate(startDate));
				}
				else {
					carTime.setText(AndroidDateUtils.formatKeySimpleDate(startDate));
				}
				break;
			case LATE:
				carBadge.setBackgroundResource(R.drawable.badge_late);
				carBadge.setText(mContext.getResources().getString(R.string.badge_late));
				break;
			case GRACE_PERIOD:
				carBadge.setBackgroundResource(R.drawable.badge_grace);
				carBadge.setText(mContext.getResources().getString(R.string.badge_grace));
				break;
			default:
				break;
			}
		}

		vkey.setOnClickListener(new View.OnClickListener() { // Go to key connection
			@Override
			public void onClick(View v) {
				mContext.keyConnection(rs);
			}
		});
		// Returning true consumes the long press, so the click listener does not also fire.
		vkey.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mContext.keyEdit(rs);
				return true;
			}
		});
		initLogo(rs, vkey);
		return vkey;
	}

	private View createKeyLocateView(final KeyzeeReservation rs, int position, ViewGroup parent) {
		View vkey;
		vkey = LayoutInflater.from(mContext).inflate(R.layout.item_key_locate, parent, false);
		// The locate panel has its own click target, which opens the location screen. The rest of
		// the cell behaves like a plain key cell.
		View panelLocate = vkey.findViewById(R.id.item_key_locate_txt_panel);
		TextView txtLocate = (TextView) vkey.findViewById(R.id.item_key_locate_txt);
		Typeface font = Typeface.createFromAsset(mContext.getAssets(), mContext.getResources().getString(R.string.badge_font_name));
		txtLocate.setTypeface(font);
		initLogo(rs, vkey);
		vkey.setOnClickListener(new View.OnClickListener() { // Go to key connection
			@Override
			public void onClick(View v) {
				mContext.keyConnection(rs);
			}
		});
		vkey.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mContext.keyEdit(rs);
				return true;
			}
		});
		panelLocate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.keyLocation(rs);
			}
		});
		return vkey;
	}


	/**
	 * Skips layouts that have no logo image. When the cache has no bitmap for the vehicle's key
	 * logo, the default logo is shown.
	 */
	private void initLogo(KeyzeeReservation rs, View vkey) {

		ImageView vehicleLogo = (ImageView) vkey.findViewById(R.id.item_key_logo_img);
		if(vehicleLogo != null) {

			Bitmap imageLogo = CacheLoader.getImagesStore(mContext, rs.getVehicle().getKeyLogo());
			
			if(imageLogo == null) {
				vehicleLogo.setImageResource(R.drawable.logo_default);
			}
			else {
				vehicleLogo.setImageBitmap(imageLogo);
			}
		}
	}

	@Override
	public int getCount() {
		// Every page reports six cells, so createView fills a page that has fewer reservations
		// with empty cells.
		return KeyAdapter.NBR_ELEMENT_BY_PAGE;
	}
	
	/**
	 * Each animation runs for 200 ms and keeps its end angle. All three pivot at the horizontal
	 * centre; the vertical pivots are -0.2 (key), 0.5 (ring) and 0.2 (logo) of the view's own
	 * height.
	 */
	public void rotate(float start, float end) {

		Animation rotateKey = new RotateAnimation(start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, -0.2f);
		rotateKey.setDuration(200);
		rotateKey.setFillAfter(true);
		
		Animation rotateRing = new RotateAnimation(start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateRing.setDuration(200);
		rotateRing.setFillAfter(true);
		
		Animation rotateLogo = new RotateAnimation(start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.2f);
		rotateLogo.setDuration(200);
		rotateLogo.setFillAfter(true);
		
		// Cells already collected are skipped. A cell whose layout lacks one of the three images
		// just skips that image.
		for(WeakReference<View> weakv : this.views) {
			View v = weakv.get();
			if(v != null) {
				ImageView img = (ImageView) v.findViewById(R.id.item_key_img);
				if(img != null) {
					img.startAnimation(rotateKey);
				}
				img = (ImageView) v.findViewById(R.id.item_key_logo_img);
				if(img != null) {
					img.startAnimation(rotateLogo);
				}
				img = (ImageView) v.findViewById(R.id.item_key_ring_img);
				if(img != null) {
					img.startAnimation(rotateRing);
				}
			}
		}
		
	}
}
