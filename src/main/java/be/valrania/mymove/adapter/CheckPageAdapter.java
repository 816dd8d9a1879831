/*
 * Builds the check-in or check-out summary page. It holds the validate button, a document
 * checkbox, an optional open-doors button, a gallery of damages and a link to the add-damage page.
 * It reads and changes the dialog's new and existing damage lists. DialogChecks.document is
 * handled as a special entry: it is never shown in the gallery, and it is added to the new damages
 * on validation when the box is unchecked. With a count of 1 the pager only requests position 0,
 * so only the check-in layout is built.
 */
package be.valrania.mymove.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.DamageDetails;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.widget.DialogChecks;

import java.util.ArrayList;
import java.util.List;

public class CheckPageAdapter extends PagerAdapter {

	private DialogChecks dialog;
	private boolean isCheckIn;
	/**
	 * Used only together with isCheckIn, to decide whether the open-doors button is offered.
	 */
	private boolean openDoors;
	private LayoutInflater inflater;
	private DamageGridAdapter mDamageGridAdapter;

	/**
	 * Kept as a field because the validate listener reads its checked and enabled state later.
	 */
	private CheckBox checkDocument;

	public CheckPageAdapter(DialogChecks dialog, boolean isCheckIn, boolean openDoor) {
		this.dialog = dialog;
		this.isCheckIn = isCheckIn;
		this.openDoors = openDoor;
		this.inflater = LayoutInflater.from(dialog.getActivity());
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		int layout = R.layout.dialog_checkin;

		if (position != 0) {
			layout = R.layout.dialog_add_damage;
		}

		View v = inflater.inflate(layout, null);
		container.addView(v);
		initPageCheck(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	private void initPageCheck(View v) {
		Typeface dinPro = Typeface.createFromAsset(dialog.getActivity().getAssets(), "fonts/DINPro-Medium.otf");

		Button validate = (Button) v.findViewById(R.id.check_btn_validate);
		validate.setTypeface(dinPro);
		validate.setText(isCheckIn ? R.string.popup_checkin_validate : R.string.popup_checkout_validate);

		checkDocument = (CheckBox) v.findViewById(R.id.check_reservation_check_document);
		// The box starts checked. If any existing damage matches the document, it is unchecked and
		// disabled, so the user cannot add it again.
		checkDocument.setChecked(true);
		for (KeyzeeDamage item : dialog.getExistingDamages()) {
			if (item.isLike(DialogChecks.document)) {
				checkDocument.setChecked(false);
				break;
			}
		}
		if (!checkDocument.isChecked())
			checkDocument.setEnabled(false);
		validate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// check if document should be added
				if (!checkDocument.isChecked() && checkDocument.isEnabled()) {
					// Only an unchecked box that the user could still change adds the document. A
					// box disabled because the document already exists is skipped, so no duplicate
					// is added.
					dialog.getNewDamages().add(DialogChecks.document);
				}
				dialog.checkValidated();
			}
		});

		Button actionDoors = (Button) v.findViewById(R.id.check_open_doors);
		if (actionDoors != null) {
			// The doors button is shown only for check-in when opening is allowed. Otherwise it is
			// removed from the layout.
			if (isCheckIn && openDoors) {
				actionDoors.setTypeface(dinPro);
				actionDoors.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.openDoors();
					}
				});
			} else {
				actionDoors.setVisibility(View.GONE);
			}
		}
		Gallery damageGallery = initGallery(v);
		damageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Gallery positions follow mDamageGridAdapter's list, which leaves out document
				// entries, so they cannot match the dialog's raw lists.
				KeyzeeDamage damage = (KeyzeeDamage) mDamageGridAdapter.getItem(position);
				Intent intent = DamageDetails.getIntent(dialog.getActivity(), damage, dialog.getDamageDefinitions());
				dialog.startActivity(intent);
			}
		});

		v.findViewById(R.id.check_damage_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.changePage(DialogChecks.DAMAGE_PAGE);
			}
		});
	}

	private Gallery initGallery(View v) {
		// New damages come first, then existing ones.
		List<KeyzeeDamage> allDamages = new ArrayList<>();
		allDamages.addAll(dialog.getNewDamages());
		allDamages.addAll(dialog.getExistingDamages());

		for (int i = 0; i < allDamages.size(); i++) {
			KeyzeeDamage keyzeeDamage = allDamages.get(i);
			if (keyzeeDamage.isLike(DialogChecks.document)) {
				// Decrementing after the removal re-checks the item that slid into slot i. For
				// example, document entries at 0 and 1 are both removed.
				allDamages.remove(i--);
			}
		}
		mDamageGridAdapter = new DamageGridAdapter(dialog.getActivity(), allDamages);
		Gallery damageGallery = (Gallery) v.findViewById(R.id.check_damagegallery);
		damageGallery.setAdapter(mDamageGridAdapter);

		DisplayMetrics metrics = new DisplayMetrics();
		dialog.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) damageGallery.getLayoutParams();
		// Pulls the gallery left by a quarter of the screen width: a 1080 px wide display gives a
		// left margin of -270.
		mlp.setMargins(-metrics.widthPixels / 4, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
		return damageGallery;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

}
