/*
 * Non-cancelable two-page dialog for a vehicle check-in or check-out. CHECK_PAGE shows the check
 * steps. DAMAGE_PAGE builds a new damage report from the selection slots in values, plus an
 * optional camera photo. Arguments supply the check direction, the door flag, existing damages and
 * damage definitions, while new damages, values, the page, the photo and the door flag are kept
 * across recreation. The CheckListener set through setlistener receives validation, cancellation
 * and the unlock command, and it must be set before checkValidated or openDoors.
 */
package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.KeyController;
import be.valrania.mymove.activity.subclass.KeyzeeActivity;
import be.valrania.mymove.adapter.CheckAddDamageAdapter;
import be.valrania.mymove.adapter.CheckPageAdapter;
import be.valrania.mymove.components.CustomViewPager;
import be.valrania.mymove.listener.CheckListener;
import be.valrania.mymove.sdk.api.result.RsDamageDefinition;
import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class DialogChecks extends DialogFragment implements DialogInterface.OnKeyListener
{
	public static final String KEY_CHECK_STATE = "checkState";
	public static final String KEY_CHECK_OPEN_DOORS = "openDoors";
	public static final String KEY_EXISTING_DAMAGE = "existingDamage";
	public static final String KEY_DAMAGE_DEFINITIONS = "damageDefinition";

	public static final int CHECK_PAGE = 0;
	public static final int DAMAGE_PAGE = 1;
	
	public static final KeyzeeDamage document = new KeyzeeDamage(1L, 1L, 44L, 2L);
	
	private PagerAdapter adapter;
	private CustomViewPager pager;
	
	
	private List<KeyzeeDamage> existingDamages;
	private List<KeyzeeDamage> newDamages;
	private KeyzeeDamageDefinitions damageDefinitions;
	
	private Bitmap newDamageBmp;
	private boolean isCheckIn;
	private boolean openDoors;
	private int currentPage;
	private CheckListener listener;
	private KeyzeeDamageDefinitions.EntryDamage<? extends RsDamageDefinition.Definition> [] values;
	
	/**
	 * Empty constructor for DialogChecks.
	 */
	public DialogChecks() 
	{ 
		// These are set in the constructor, so they apply before the dialog is created; because it
		// is not cancelable, the back key reaches onKey instead of closing the dialog.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		setCancelable(false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("currentPage", currentPage);
		outState.putBoolean("openDoors", openDoors);
		outState.putSerializable("values", values);
		// onCreate always assigns either a new ArrayList or the restored ArrayList, so this cast
		// holds.
		outState.putParcelableArrayList("newDamages", (ArrayList<? extends Parcelable>) newDamages);
		outState.putParcelable("newDamageBmp", newDamageBmp);
	}	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// isCheckIn, existingDamages and damageDefinitions are not saved; onCreateView rereads
		// them from the arguments each time.
		if (savedInstanceState != null)
		{
			newDamages = savedInstanceState.getParcelableArrayList("newDamages");
			values =(KeyzeeDamageDefinitions.EntryDamage<RsDamageDefinition.Definition>[])savedInstanceState.getSerializable("values");
			currentPage = savedInstanceState.getInt("currentPage");
			newDamageBmp = savedInstanceState.getParcelable("newDamageBmp");
			openDoors = savedInstanceState.getBoolean("openDoors");
		}
		else
		{
			newDamages = new ArrayList<KeyzeeDamage>();
			// Five slots, read at the CheckAddDamageAdapter indexes for area, zone, part, severity
			// and photo; each slot stays null until a value is chosen.
			values = new KeyzeeDamageDefinitions.EntryDamage[5];
			currentPage = CHECK_PAGE;
			newDamageBmp = null;
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// photo of the new damage taken
		if (requestCode == KeyzeeActivity.CAMERA_ACTIVITY_RESULT && resultCode  == Activity.RESULT_OK)
		{
			newDamageBmp = (Bitmap)data.getExtras().get("data");
			// The photo slot only records whether a photo exists: a placeholder AreaEntry with
			// null fields when there is a bitmap, otherwise null. After that, the adapter resets
			// its values from the severity index.
			values[CheckAddDamageAdapter.POSITION_PHOTO] = newDamageBmp != null ?
					new KeyzeeDamageDefinitions.AreaEntry(null, null, null) :
					null;

			((CheckAddDamageAdapter)adapter).resetValuesToIndex(CheckAddDamageAdapter.POSITION_SEVERITY);
		}
		else
			super.onActivityResult(requestCode,resultCode,data);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// get extra data sent
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			if (arguments.containsKey(KEY_CHECK_STATE))
				isCheckIn = arguments.getBoolean(KEY_CHECK_STATE);
			if (arguments.containsKey(KEY_CHECK_OPEN_DOORS))
				openDoors = arguments.getBoolean(KEY_CHECK_OPEN_DOORS);
			if (arguments.containsKey(KEY_EXISTING_DAMAGE))
				existingDamages = arguments.getParcelableArrayList(KEY_EXISTING_DAMAGE);
			if (arguments.containsKey(KEY_DAMAGE_DEFINITIONS))
				damageDefinitions = (KeyzeeDamageDefinitions)arguments.getSerializable(KEY_DAMAGE_DEFINITIONS);
		}
	
		
		View v = inflater.inflate(R.layout.check_dialog, container, false);
		pager = (CustomViewPager)v.findViewById(R.id.check_pager);
		// Swiping is turned off, so pages change only through changePage or the back key.
		pager.setPagingEnabled(false);
		
		// currentPage is the restored page after recreation, or CHECK_PAGE on first creation.
		changeAdapter(v, currentPage);
		getDialog().setOnKeyListener(this);
		
		return v;
	}
	
	public void changePage(int page)
	{
		changeAdapter(null, page);
	}
	
	
	/**
	 * Each call builds a fresh adapter for the requested page, sets the title and resizes the
	 * pager. v is passed only from onCreateView, because getView still returns null at that point.
	 * Nothing happens until the pager exists.
	 */
	private void changeAdapter(View v, int viewNbr)
	{
		if (pager != null)
		{
			pager.setCurrentItem(viewNbr, true);
			currentPage = viewNbr;			
			
			// change title
			int height;
			TextView title = (TextView)(v != null ? v : getView()).findViewById(R.id.check_dialog_title);
			if (viewNbr == CHECK_PAGE)
			{
				// check positions
				height = 225;
				adapter = new CheckPageAdapter(this, isCheckIn, openDoors);
				title.setText(isCheckIn ? R.string.popup_check_in_title : R.string.popup_check_out_title);
			}
			else
			{
				// add damage
				height = 315;
				adapter = new CheckAddDamageAdapter(this, values, isCheckIn);
				title.setText(R.string.damage_title);
			}
			pager.setAdapter(adapter);
			ViewGroup.LayoutParams params = pager.getLayoutParams();
			// Converts the dp height to pixels; for example, 225dp on a density-2.0 screen becomes
			// 450px.
			params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
			pager.setLayoutParams(params);
		}
	}

	
	public void checkValidated()
	{
		// Hands over the check direction, this dialog and the list of new damages collected so
		// far.
		listener.checkValidated(isCheckIn, this, newDamages);		
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean consumed = true;
		
		// Only ACTION_UP is handled, so one back press acts once rather than on both down and up;
		// every other key or action is reported as not consumed.
		if (event.getAction() == KeyEvent.ACTION_UP)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				if (currentPage == CHECK_PAGE)
				{
					// On the check page, the dialog is dismissed first, then cancellation is
					// reported with the check direction if a listener is set.
					dismiss();
					if (listener != null)
						listener.checkCanceled(isCheckIn);
				}
				else
					changePage(CHECK_PAGE);
				break;
			default:consumed = false;
			}
		}
		else
			consumed = false;
		
		return consumed;
	}
	
	public void addDamage()
	{
		// Reads ids from the area, zone, part and severity slots, so all four must be filled; the
		// photo bitmap may be null.
		KeyzeeDamage damage = new KeyzeeDamage(
				values[CheckAddDamageAdapter.POSITION_AREA].getId(),
				values[CheckAddDamageAdapter.POSITION_ZONE].getId(),
				values[CheckAddDamageAdapter.POSITION_PART].getId(),
				values[CheckAddDamageAdapter.POSITION_SEVERITY].getId(),
			newDamageBmp);

		// Inserting at index 0 keeps the newest damage first.
		newDamages.add(0,damage);
	}
	
	public List<KeyzeeDamage> getExistingDamages()
	{
		return existingDamages;
	}

	public KeyzeeDamageDefinitions getDamageDefinitions()
	{
		return damageDefinitions;
	}
	
	public List<KeyzeeDamage> getNewDamages()
	{
		return newDamages;
	}
	
	public void setlistener(KeyController listener)
	{
		this.listener = listener;
	}
	
	public void openDoors()
	{
		// Sends the unlock command through the listener.
		listener.doCommand(KeyzeeKeyFunction.UNLOCK);
	}
}
