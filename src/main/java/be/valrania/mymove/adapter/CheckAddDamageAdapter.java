/*
 * Builds the single form page used to describe one damage: a photo row followed by a chain of pick
 * lists (area, zone, part, severity) read from the damage definitions. Every choice is written
 * into the shared values array at its POSITION_ index. resetValuesToIndex then clears every later
 * slot, refreshes the row subtitles and enables the add button only when all slots are filled. The
 * array belongs to the caller and can be swapped with setValues. Pressing add passes the form to
 * the dialog, returns to the check page and clears all slots, the photo slot included.
 */
package be.valrania.mymove.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.subclass.KeyzeeActivity;
import be.valrania.mymove.sdk.api.result.RsDamageDefinition.Definition;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.AreaEntry;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.EntryDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.PartEntry;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.SeverityEntry;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions.ZoneEntry;
import be.valrania.mymove.widget.DialogChecks;
import be.valrania.mymove.widget.DialogListView;
import be.valrania.mymove.widget.DialogListView.DialogListViewListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckAddDamageAdapter extends PagerAdapter {

	/**
	 * Fragment tags used when showing the pick-list dialogs, one for each step of the chain.
	 */
	private static final String FRAGMENT_ZONE = "SubArea";
	private static final String FRANGMENT_SEVERITY = "Severity";
	private static final String FRAGMENT_PART = "Element";
	private static final String FRAGMENT_AREA = "MainArea";

	/**
	 * Each index serves the values array, the titles array and the list rows alike, so a clicked
	 * row position directly selects the step to run.
	 */
	public static final int POSITION_PHOTO = 0;
	public static final int POSITION_AREA = 1;
	public static final int POSITION_ZONE = 2;
	public static final int POSITION_PART = 3;
	public static final int POSITION_SEVERITY = 4;
	private DialogChecks dialog;

	/**
	 * Slot i holds the entry chosen for step i, and null means not chosen yet. resetValuesToIndex
	 * clears indexes up to 4, so the array needs at least five slots.
	 */
	private KeyzeeDamageDefinitions.EntryDamage<? extends Definition>[] values;
	private LayoutInflater inflater;
	private ListView listInformation;
	private DamageInformationAdapter adapter;

	private Button addDamage;
	public CheckAddDamageAdapter(DialogChecks dialog, KeyzeeDamageDefinitions.EntryDamage<? extends Definition>[] values, boolean isCheckIn) {
		this.dialog = dialog;
		this.values = values;
		this.inflater = LayoutInflater.from(dialog.getActivity());
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view is inflated without a parent and added by hand, so the pager holds it and
		// destroyItem can remove that same object.
		View v = inflater.inflate(R.layout.dialog_add_damage, null);
		container.addView(v);
		initPageDegat(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * The pick-list dialogs take titles[1] to titles[4] as their headings, so this order must
	 * follow the POSITION_ constants.
	 */
	private String[] titles;
	private void initPageDegat(View v) {
		
		listInformation = (ListView)v.findViewById(R.id.damages_textfields_list);
		addDamage = (Button)v.findViewById(R.id.add_damage_btn);
		titles = new String[]{
				dialog.getString(R.string.take_picture),
				dialog.getString(R.string.zone_section),
				dialog.getString(R.string.location_section)
				,dialog.getString(R.string.element_section)
				,dialog.getString(R.string.severity_section)
		};
		
		// getInfos returns one subtitle per title at the same index. A null subtitle marks a step
		// that is still open.
		adapter = new DamageInformationAdapter(dialog.getActivity(), titles, getInfos(), Color.BLACK);
		listInformation.setAdapter(adapter);
		
		listInformation.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each case only prepares r, and it runs once after the switch. The photo case
				// leaves r null and starts the camera straight away.
				Runnable r = null;
				switch (position) {
				case POSITION_PHOTO:
					Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The picture comes back through the dialog's activity-result handling, under
					// the CAMERA_ACTIVITY_RESULT request code.
					dialog.startActivityForResult(photoIntent, KeyzeeActivity.CAMERA_ACTIVITY_RESULT);
					break;
				case POSITION_AREA:
					r = new Runnable() {
						@Override
						public void run() {
							if (dialog != null) {
								final Map<Long, AreaEntry> keys = dialog.getDamageDefinitions().getAreas();
								// The map values are copied into a list so the picker has
								// positions. The chosen entry is then fetched from the map by its
								// id.
								final List<AreaEntry> keysArray = new ArrayList<>(keys.values());
								DialogListView listView = new DialogListView(dialog.getActivity(), titles[1], keysArray,
										new DialogListViewListener() {
											@Override
											public void OnItemSelected(DialogListView view, int position) {
												// Choosing an area clears zone, part and severity,
												// because those come from the area. On a complete
												// form this nulls slots 2 to 4 and disables the add
												// button.
												values[POSITION_AREA] = keys.get(keysArray.get(position).getId());
												resetValuesToIndex(CheckAddDamageAdapter.POSITION_AREA);
											}
										});
								listView.show(dialog.getActivity().getSupportFragmentManager(), FRAGMENT_AREA);
								}
						}
					};
					break;
				case POSITION_ZONE:
					r = new Runnable() {
							public void run() {
								// The zone list opens only once an area is chosen. Before that,
								// the click does nothing.
								if (values[POSITION_AREA] != null) {
									final Map<Long, ZoneEntry> keys = ((AreaEntry) values[POSITION_AREA]).getZone();
									final List<ZoneEntry> keysArray = new ArrayList<>(keys.values());
									DialogListView listView = new DialogListView(dialog.getActivity(), titles[2], keysArray,
											new DialogListViewListener() {
												@Override
												public void OnItemSelected(DialogListView view, int position) {
													values[POSITION_ZONE] = keys.get(keysArray.get(position).getId());
													resetValuesToIndex(CheckAddDamageAdapter.POSITION_ZONE);
												}
											});
									listView.show(dialog.getActivity().getSupportFragmentManager(), FRAGMENT_ZONE);
									}
							}
						};
					break;
				case POSITION_PART:
					r = new Runnable() {
						public void run() {
							if (values[POSITION_ZONE] != null) {
								ZoneEntry zoneEntry = (ZoneEntry) values[POSITION_ZONE];
								final Map<Long, PartEntry> keys = zoneEntry.getPart();
								final List<PartEntry> keysArray = new ArrayList<>(keys.values());
								// When the chosen zone is the zone of DialogChecks.document, the
								// entry with the document's part id is removed from the offered
								// list, and only the first match is removed. Only the list
								// shrinks, not the map, and selection looks up by id, so picked
								// entries still resolve correctly.
								if (zoneEntry.getId().equals(DialogChecks.document.getZoneId())) {
									for (int i = 0; i < keysArray.size(); i++) {
										if (keysArray.get(i).getId().equals(DialogChecks.document.getPartId())) {
											keysArray.remove(i);
											break;
										}
									}
								}
								DialogListView listView = new DialogListView(dialog.getActivity(), titles[3], keysArray,
										new DialogListViewListener() {
											@Override
											public void OnItemSelected(DialogListView view, int position) {
												values[POSITION_PART] = keys.get(keysArray.get(position).getId());
												resetValuesToIndex(CheckAddDamageAdapter.POSITION_PART);
											}
										});
								listView.show(dialog.getActivity().getSupportFragmentManager(), FRAGMENT_PART);
								}
						}
					};
					break;
				case POSITION_SEVERITY:
					r = new Runnable() {
						public void run() {
							if (values[POSITION_PART] != null) {
								final Map<Long, SeverityEntry> keys = ((PartEntry) values[POSITION_PART]).getSeverity();
								final List<SeverityEntry> keysArray = new ArrayList<>(keys.values());
								DialogListView listView = new DialogListView(dialog.getActivity(), titles[4], keysArray,
										new DialogListViewListener() {
											@Override
											public void OnItemSelected(DialogListView view, int position) {
												values[POSITION_SEVERITY] = keys.get(keysArray.get(position).getId());
												resetValuesToIndex(CheckAddDamageAdapter.POSITION_SEVERITY);
											}
										});
								listView.show(dialog.getActivity().getSupportFragmentManager(), FRANGMENT_SEVERITY);
								}
						}
					};
					break;
				}
				if(r !=null) r.run();
			}
		});
		
		addDamage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is ignored unless every slot is filled, in addition to the button
				// being disabled.
				if(isFormCompleted()){
					dialog.addDamage();
					dialog.changePage(DialogChecks.CHECK_PAGE);
					// An index of -1 starts the clearing at slot 0, so the photo is dropped as
					// well and the form is ready for the next damage.
					resetValuesToIndex(-1);
				}
			}
		});
		// The starting enabled state follows whatever values the adapter already holds, so an
		// array filled before the page was built enables the button at once.
		if(isFormCompleted()) addDamage.setEnabled(true);
		else addDamage.setEnabled(false);
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	/**
	 * Returns true only when no slot is null. A zero-length array counts as completed.
	 */
	private boolean isFormCompleted(){
		for (int i = 0; i < values.length; i++) {
			if(values[i] == null){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Clears slots index+1 through 4. Index 4 clears nothing but still refreshes the display.
	 * Before a page exists, adapter and addDamage are null and only the array changes.
	 */
	public void resetValuesToIndex(int index) {
		for (int i = index + 1; i < 5; i++) {
			values[i] = null;
		}

		if(adapter != null) {
			adapter.setValues(getInfos());
			adapter.notifyDataSetChanged();
		}
		
		if(addDamage != null) {
			if(isFormCompleted()) addDamage.setEnabled(true);
			else addDamage.setEnabled(false);
		}
	}
	
	/**
	 * The photo row gets an empty string once a photo entry exists and null before that, so it
	 * shows a done marker without any text.
	 */
	private String[] getInfos(){
		return new String[]{
							values != null && values[POSITION_PHOTO] != null?"":null,
							getArea(),
							getZone(),
							getPart(),
							getSeverity()
		};
	}
	
	/**
	 * The four getters return the entry's localisation text for display, or null while the step is
	 * unset.
	 */
	private String getArea(){
		return values[POSITION_AREA]==null?null:values[POSITION_AREA].getLocalisation();
	}
	
	private String getZone(){
		return values[POSITION_ZONE]==null?null:values[POSITION_ZONE].getLocalisation();
	}
	
	private String getPart(){
		return values[POSITION_PART]==null?null:values[POSITION_PART].getLocalisation();
	}
	
	private String getSeverity(){
		return values[POSITION_SEVERITY]==null?null:values[POSITION_SEVERITY].getLocalisation();
	}

	public static final KeyzeeDamage document = new KeyzeeDamage(1L, 1L, 44L, 2L);

	/**
	 * Only the reference is replaced. The list and button show the new contents after
	 * resetValuesToIndex runs or a page is instantiated.
	 */
	public void setValues(EntryDamage<? extends Definition>[] resolveDamageEntries) {
		values = resolveDamageEntries;
	}
}
