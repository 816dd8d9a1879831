/*
 * Offers alternative bookings in a two-page pager. Page 0 lists assignations for other vehicles,
 * and page 1 lists assignations for the same vehicle as the initial one. The two buttons switch
 * pages, and each page change swaps their backgrounds to mark the selected tab. Pages are built by
 * the pager adapter from the alternatives given to the constructor; with the empty constructor
 * alternatives stays null and neither page gets a view. Tapping an item passes that assignation to
 * the listener and dismisses the dialog.
 */
package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import be.valrania.mymove.R;
import be.valrania.mymove.adapter.AlternativeTimeAdapter;
import be.valrania.mymove.adapter.AlternativeVehicleAdapter;
import be.valrania.mymove.listener.OnMadeAnotherChoice;
import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class DialogBookingAnotherChoice extends DialogFragment {
	
	/**
	 * Source of candidate assignations; both page builders split its list by comparing each
	 * vehicle with the vehicle of initialAssignation using equals.
	 */
	private KeyzeeUserVehicle alternatives;
	private KeyzeeAssignation initialAssignation;
	private ListView listViewTime,listViewVehicle;
	private AlternativeTimeAdapter timeadapter;
	private AlternativeVehicleAdapter vehicle_adapter;
	private Button mBtnCar,mBtnTime;
	private View mVehicleError,mTimeError;
	ViewPager mViewPager;
	MyViewPagerAdapter mTabsAdapter;
	/**
	 * Receives the assignation picked in either list from OnItemClick.
	 */
	private OnMadeAnotherChoice listener;
	/**
	 * Empty constructor for DialogBookingAnotherChoice.
	 */
	public DialogBookingAnotherChoice() 
	{
		
	}
	/**
	 * Constructor for DialogBookingAnotherChoice.
	 */
	public DialogBookingAnotherChoice(KeyzeeAssignation initialAssignation,KeyzeeUserVehicle alternatives, OnMadeAnotherChoice listener) 
	{
		this.initialAssignation = initialAssignation;
		this.alternatives = alternatives;
		this.listener = listener;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE drops the dialog title bar, and theme 0 keeps the default theme for that
		// style.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);

	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_anotherchoice, container, false);
		mViewPager = (ViewPager) v.findViewById(R.id.anotherchoice_pager);
		mBtnCar = (Button)v.findViewById(R.id.btn_Car);
		mBtnTime = (Button)v.findViewById(R.id.btn_Time);
		// Creating the adapter attaches it to the pager and registers it as the page-change
		// listener, so the pager will call instantiateItem to build both page views.
		mTabsAdapter = new MyViewPagerAdapter(getActivity(), mViewPager);
		mBtnCar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTabsAdapter.ShowPage(0);
			}
		});
		mBtnTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTabsAdapter.ShowPage(1);
			}
		});
		return v;
	}
	
	private View createTimeView()
	{
		View view = null;
		
		if (alternatives != null)
		{
			List<KeyzeeAssignation> assignations = new ArrayList<KeyzeeAssignation>();
			
			// new list with only the current vehicle
			for (KeyzeeAssignation assignation : alternatives.getAssignations())
			{
				// Keeps only assignations whose vehicle equals the initial one, so this page
				// offers other times for the same car; initialAssignation must be non-null here.
				if (assignation.getVehicle().equals(initialAssignation.getVehicle()))
					assignations.add(assignation);
			}
					
			// get the view, its xml
			LayoutInflater li = LayoutInflater.from(getActivity());
			view = li.inflate(R.layout.anotherchoice_time, null);
			
			listViewTime = (ListView) view.findViewById(R.id.another_choice_time_list);
			mTimeError = view.findViewById(R.id.error);
			listViewTime.setOnItemClickListener(new OnItemClick());
			
			// set listviewItem
			timeadapter = new AlternativeTimeAdapter(getActivity(), assignations);
			listViewTime.setAdapter(timeadapter);
			// An empty filtered list hides the ListView and shows the error view in its place.
			if (assignations == null || assignations.isEmpty())
			{
				listViewTime.setVisibility(View.GONE);
				mTimeError.setVisibility(View.VISIBLE);
			}				
		}
		return view;
	}
	
	public View createCarView()
	{
		View view = null;
		
		if (alternatives != null)
		{
			List<KeyzeeAssignation> assignations = new ArrayList<KeyzeeAssignation>();
			
			// new list without the current vehicle
			for (KeyzeeAssignation assignation : alternatives.getAssignations())
			{
				// The inverse filter keeps every assignation for a different vehicle, so this page
				// offers replacement cars.
				if (!assignation.getVehicle().equals(initialAssignation.getVehicle()))
					assignations.add(assignation);
			}
			// get the view, its xml
			LayoutInflater li = LayoutInflater.from(getActivity());
			view = li.inflate(R.layout.anotherchoice_car, null);
			
			listViewVehicle = (ListView) view.findViewById(R.id.booking_car_another_choice_list);
			mVehicleError = view.findViewById(R.id.error);
			listViewVehicle.setOnItemClickListener(new OnItemClick());
			
			// set listviewItem
			vehicle_adapter = new AlternativeVehicleAdapter(getActivity(), assignations);
			listViewVehicle.setAdapter(vehicle_adapter);
			if (assignations == null || assignations.isEmpty())
			{
				listViewVehicle.setVisibility(View.GONE);
				mVehicleError.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	
	/**
	 * Shows the bar when load is true and otherwise makes it INVISIBLE, so it keeps its layout
	 * space; a null bar is ignored.
	 */
	public void changeLoading(ProgressBar bar, boolean load)
	{
		if (bar != null)
		{
			if (load)
				bar.setVisibility(View.VISIBLE);
			else
				bar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Serves exactly two pages, car at 0 and time at 1, and keeps the tab buttons in step with the
	 * visible page.
	 */
	private class MyViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
	{
		ViewPager ViewPager;

		public void ShowPage(int pos)
		{
			// The true flag scrolls to the page with animation.
			ViewPager.setCurrentItem(pos,true);
		}

		public MyViewPagerAdapter(Context ctx, ViewPager vp)
		{
			ViewPager = vp;
			ViewPager.setAdapter(this);
			ViewPager.setOnPageChangeListener(this);
		}

		@Override
		public int getCount() {
			return 2;
		}

		/**
		 * Uses the older View-based overload; a null page view is returned as is and is not added
		 * to the pager.
		 */
		public Object instantiateItem(View collection, int position) {
			View v = null;
			if (position == 0)
			{
				 v = createCarView();
			}
			else {
				v = createTimeView();
			}
			
			if (v != null)
				ViewPager.addView(v);
			
		    return v;
		}

		public void destroyItem(View collection, int position, Object view) {
			((ViewPager)collection).removeView((View)view);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the view itself, so an identity comparison is enough.
			return view == object;
		}

		/**
		 * Pager state is neither saved nor restored.
		 */
		@Override public Parcelable saveState() { return null; }
		@Override public void restoreState(Parcelable arg0, ClassLoader arg1) {}
		@Override public void startUpdate(View arg0) {}
		@Override public void finishUpdate(View arg0) {}
		@Override public void onPageScrollStateChanged(int arg0) {}
		@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int position) {
			// Position 0 marks the car button selected and the time button plain; any other
			// position does the reverse.
			if (position == 0)
			{
				mBtnCar.setBackgroundResource(R.drawable.popup_tab_selected);
				mBtnTime.setBackgroundResource(R.drawable.popup_tab_bg);
			}
			else {
				mBtnCar.setBackgroundResource(R.drawable.popup_tab_bg);
				mBtnTime.setBackgroundResource(R.drawable.popup_tab_selected);
			}
		}
	}
	
	
	private class OnItemClick implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// The item is read from whichever adapter backs the tapped list, so one handler serves
			// both pages; the listener is told before the dialog is dismissed.
			KeyzeeAssignation newAssignation = (KeyzeeAssignation)parent.getAdapter().getItem(position);
			listener.changed(newAssignation);
			dismiss();
		}
		
	}
}
