/*
 * Shows one damage record: its picture and a four-row list of its area, zone, part and severity
 * labels, both taken from the intent extras that getIntent builds. init reads the extras and then
 * runs the view, widget, listener, value and dynamic-content steps in that order, because each
 * later step uses widgets found by the earlier ones. Tapping the picture, or any row, toggles the
 * list's visibility so the picture can be seen on its own.
 */
package be.valrania.mymove.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.subclass.KeyzeeActivity;
import be.valrania.mymove.adapter.DamageDetailsAdapter;
import be.valrania.mymove.loader.AsyncLoaderDamage;
import be.valrania.mymove.sdk.api.result.RsDamageDefinition;
import be.valrania.mymove.sdk.service.impl.ServiceKeyzeeImpl;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions;
import be.valrania.mymove.utils.CacheLoader;

public class DamageDetails extends KeyzeeActivity {

	public static final String DAMAGE_KEY = "DAMAGE_KEY";
	public static final String DAMAGE_AREA_KEY = "DAMAGE_AREA_KEY";

	/**
	 * Builds the intent that init expects; if DAMAGE_KEY is absent, the screen finishes at once.
	 */
	public static Intent getIntent(Context c, KeyzeeDamage damage,
			KeyzeeDamageDefinitions areas) {
		Intent i = new Intent(c, DamageDetails.class);
		i.putExtra(DAMAGE_KEY, (Parcelable) damage);
		i.putExtra(DAMAGE_AREA_KEY, areas);
		return i;
	}

	private ImageView imageView;
	private KeyzeeDamageDefinitions damageAreas;
	private KeyzeeDamage damage;
	private ListView listInformation;
	/**
	 * Tracks whether listInformation is showing. It starts true in initView and each tap on the
	 * picture flips it.
	 */
	private boolean isVisible;

	@Override
	public void init() {
		final Bundle b = getIntent().getExtras();
		// Without the damage extra the activity finishes, but the init steps below still run.
		// damage is left null, so initDynamiqueContent skips both the image and the list.
		if (b != null && b.containsKey(DAMAGE_KEY)) {
			damage = (KeyzeeDamage) b.get(DAMAGE_KEY);
			damageAreas = (KeyzeeDamageDefinitions) b.get(DAMAGE_AREA_KEY);
		} else {
			damage = null;
			finish();
		}
		initView();
		initWidget();
		initListener();
		initValue();
		initDynamiqueContent();
	}

	@Override
	public void initView() {
		setContentView(R.layout.damage_details);
		isVisible = true;
	}

	@Override
	public void initWidget() {
		super.initWidget();
		imageView = (ImageView) findViewById(R.id.damage_image);
		listInformation = (ListView) findViewById(R.id.damage_informations);
	}

	@Override
	public void initListener() {
		super.initListener();

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				listInformation.setVisibility(isVisible ? View.GONE
						: View.VISIBLE);
				isVisible = !isVisible;
			}
		});
		listInformation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row tap is forwarded as a click on the picture, so it toggles the list the
				// same way.
				imageView.performClick();
			}
		});
	}

	@Override
	public void initValue() {
		super.initValue();
	}

	@Override
	public void initDynamiqueContent() {
		super.initDynamiqueContent();
		if (damage != null) {
			Bitmap bmp = null;
			// The image comes from the first source that has it: the bitmap carried in the damage,
			// then the cached image stored under the damage UUID, then a background load into
			// imageView.
			if (damage.getImage() == null) {
				bmp = CacheLoader.getImagesStore(getApplicationContext(),
						damage.getUuid());
			} else {
				bmp = damage.getImage();
			}
			if (bmp != null) {
				imageView.setImageBitmap(bmp);
			} else {// load image in background.
				AsyncLoaderDamage adLoader = new AsyncLoaderDamage(imageView,
						(ServiceKeyzeeImpl) service, damage, false);
				adLoader.execute();
			}

			// loading information;
			final RsDamageDefinition.Definition area = damageAreas.getAreasEntry().get(
					damage.getAreaId());
			final RsDamageDefinition.Definition zone = damageAreas.getZonesEntry().get(
					damage.getZoneId());
			final RsDamageDefinition.Definition element = damageAreas.getPartsEntry().get(
					damage.getPartId());
			final RsDamageDefinition.Definition severity = damageAreas.getSeveritiesEntry().get(
					damage.getSeverityId());

			// Row order is area, zone, part, severity.
			final String[] values = new String[] { area.getLocalisation(),
					zone.getLocalisation(), element.getLocalisation(),
					severity.getLocalisation() };
			// The adapter receives the label array as its rows, and its second argument is passed
			// as null.
			final DamageDetailsAdapter adapter = new DamageDetailsAdapter(this,
					null, values);
			listInformation.setAdapter(adapter);

		}

	}
}
