package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.valrania.mymove.R;
import be.valrania.mymove.adapter.StationAdapter;
import be.valrania.mymove.listener.OnStationDialogDismissed;

/**
 * Station detail dialog box
 * 
 */
@SuppressLint("ValidFragment")
public class DialogStation extends DialogFragment implements AdapterView.OnItemClickListener {

	private OnStationDialogDismissed mDismissListener;
	private StationAdapter adapter;
	private ListView mListStation;

	public DialogStation() {
	}

	/**
	 * The listener and adapter live only in fields. The no-arg constructor leaves both null, and
	 * the dialog then closes in onCreate.
	 */
	public DialogStation(OnStationDialogDismissed listener,
			StationAdapter stations) {
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		mDismissListener = listener;
		adapter = stations;
	}

	/**
	 * Re-created by the system (no-arg constructor), the dialog has neither stations nor listener,
	 * so it closes; the screen offers the stations again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mDismissListener == null)
			dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.popup_station_list, container, false);
		mListStation = (ListView) v.findViewById(R.id.dialog_station_list);
		mListStation.setAdapter(adapter);
		mListStation.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A click reports the chosen item but does not dismiss, so closing is up to the listener.
		// Unlike in onCancel, the listener is not null-checked here.
		mDismissListener.onValidate(adapter.getItem(position));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The null check covers the no-arg constructor. The listener is told before super.onCancel
		// runs.
		if (mDismissListener != null)
			mDismissListener.onCancel();
		super.onCancel(dialog);
	}
}
