/*
 * Shows a modal, non-cancelable dialog that follows a device connection through three steps:
 * finding, linking and accessing. onCreateView builds one label and one icon per step, and
 * setState moves the highlight, the spinning icon and the percentage as each
 * KeyzeeStatusConnection arrives. A status that arrives before the views exist is only remembered,
 * and onCreateView replays it. Failure, cancel, sync and final success sub-statuses close the
 * dialog through dismiss, which also clears the remembered status. setBroadcastName must be called
 * before a discovery failure can be reported, because its toast text uses that name.
 */
package be.valrania.mymove.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionStatus;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;
import be.valrania.mymove.utils.AndroidUtils;

/**
 * Shown and removed under the CONNECTION_DIALOG tag, which dismiss looks up.
 */
public class DialogConnection extends DialogFragment {
	public static final String CONNECTION_DIALOG = "ConnectionDialog";

	private TextView percentage;
	private TextView description;
	private TextView currentState;
	private ProgressBar progress;
	private TextView title;
	/**
	 * setState configures this shared animation before each use; onCreateView starts the first
	 * step's spinner with its own local animation instead.
	 */
	private RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	/**
	 * Three slots, one per ConnectionStatus step; slot 0 stays null until onCreateView runs, and
	 * setState uses that to tell whether views exist.
	 */
	private TextView[] statesLabels;
	private ImageView[] statesImages;
	/**
	 * Last reported status and sub-status, kept so a view created later can show them; dismiss
	 * resets both to null.
	 */
	private KeyzeeConnectionStatus lastStatus;
	private KeyzeeConnectionSubStatus lastSubStatus;

	private static final int COLOR_SELECTED = 0xFF030303;
	private static final int COLOR_DESELECTED = 0xFF969696;

	private String broadcastName;

	public DialogConnection() {
		super();
		// The user cannot close the dialog with back or an outside tap; only setState outcomes
		// close it.
		setCancelable(false);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		statesLabels = new TextView[3];
		statesImages = new ImageView[3];
	}

	public enum ConnectionStatus {
		FINDING, LINKING, ACCESSING
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_connection, container, false);
		ViewGroup statesContainer = (ViewGroup) v.findViewById(R.id.states_overview_container);
		String[] shortStatesNames = getResources().getStringArray(R.array.booking_dialog_connection_states_short);
		progress = (ProgressBar) v.findViewById(R.id.progress);
		percentage = (TextView) v.findViewById(R.id.percentage);
		description = (TextView) v.findViewById(R.id.description);
		title = (TextView) v.findViewById(R.id.connection_title);
		currentState = (TextView) v.findViewById(R.id.current_state);
		currentState.setText(R.string.booking_dialog_connection_state_1);
		// Builds one summary row per step, so the string array must hold at least three entries.
		// Only step 1 starts in the selected colour.
		for (int i = 0; i < ConnectionStatus.values().length; i++) {
			View state = inflater.inflate(R.layout.dialog_connection_state_summary, statesContainer, false);
			TextView text = (TextView) state.findViewById(R.id.text);
			// Labels are numbered from one with two digits; for example, i = 1 gives "02 - "
			// followed by the second short name.
			text.setText(String.format("%02d - %s", i + 1, shortStatesNames[i]));
			text.setTextColor(i == 0 ? COLOR_SELECTED : COLOR_DESELECTED);
			statesLabels[i] = text;
			ImageView image = (ImageView) state.findViewById(R.id.image);
			image.setImageResource(R.drawable.connection_state_undone);
			statesImages[i] = image;
			statesContainer.addView(state);
		}
		RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1000);
		statesImages[0].setImageResource(R.drawable.connection_state_progress);
		statesImages[0].startAnimation(anim);
		// Replays a status that came in while there was no view. The error code is passed as 0
		// because it is not kept.
		if (lastStatus != null) {
			setState(new KeyzeeStatusConnection(lastStatus, lastSubStatus, 0));
		}

		return v;
	}

	public void setState(KeyzeeStatusConnection status) {
		lastStatus = status.getStatus();
		lastSubStatus = status.getSub();
		// A status with no main value is treated as the start of device search.
		if (lastStatus == null) {
			lastStatus = KeyzeeConnectionStatus.SEARCHING_FOR_DEVICE;
			lastSubStatus = KeyzeeConnectionSubStatus.BEGIN;
		}
		// Before the views exist, the status is only stored; onCreateView applies it later.
		if (statesLabels[0] == null) {
			return;
		}
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1000);
		Integer percent = null;
		// Each main status selects one step. That step gets the selected colour and the spinning
		// icon, earlier steps get the done icon, and later steps get the undone icon. The base
		// percentages are 0, 35 and 70.
		switch (lastStatus) {
		case SEARCHING_FOR_DEVICE:
			title.setText(R.string.booking_dialog_connection_title_1);
			description.setText(R.string.booking_dialog_connection_description_1);
			currentState.setText(R.string.booking_dialog_connection_state_1);
			statesLabels[0].setTextColor(COLOR_SELECTED);
			statesLabels[1].setTextColor(COLOR_DESELECTED);
			statesLabels[2].setTextColor(COLOR_DESELECTED);
			statesImages[0].setImageResource(R.drawable.connection_state_progress);
			statesImages[0].startAnimation(anim);
			statesImages[1].setImageResource(R.drawable.connection_state_undone);
			if (statesImages[1].getAnimation() != null) {
				statesImages[1].clearAnimation();
			}
			statesImages[2].setImageResource(R.drawable.connection_state_undone);
			if (statesImages[2].getAnimation() != null) {
				statesImages[2].clearAnimation();
			}
			percent = 0;
			// Within the search step, failure and incompatibility show the discovery-failure toast
			// and close the dialog, and cancel only closes it.
			switch (lastSubStatus) {
			case BEGIN:
				percent = 0;
				break;
			case FAILED:
				// The toast text has {0} replaced by broadcastName; String.replace throws a
				// NullPointerException if setBroadcastName was never called.
				AndroidUtils.toastBottom(getActivity(), getActivity().getBaseContext().getString(R.string.module_discovery_failure).replace("{0}", broadcastName)).show();
				dismiss();
				break;
			case CANCELED:
				dismiss();
				break;
			case SKIPPED:
				// A skipped search jumps straight to the linking step. The early return keeps this
				// call's percent of 0 from overwriting the 35 that the nested call set.
				setState(new KeyzeeStatusConnection(KeyzeeConnectionStatus.CONNECTING_TO_DEVICE, KeyzeeConnectionSubStatus.BEGIN, 0));
				return;
			case ADAPTER_NOT_COMPATIBLE:
			case API_NOT_COMPATIBLE:
				
				AndroidUtils.toastBottom(getActivity(), getActivity().getBaseContext().getString(R.string.module_discovery_failure).replace("{0}", broadcastName)).show();
				dismiss();
				break;
			default:
				break;
			}
			break;
		// Sync means the connection is done, so the dialog closes and percent stays null, leaving
		// the progress bar as it was.
		case SYNC_TO_DEVICE:
			dismiss();
			break;
		case CONNECTING_TO_DEVICE:
			title.setText(R.string.booking_dialog_connection_title_2);
			description.setText(R.string.booking_dialog_connection_description_2);
			currentState.setText(R.string.booking_dialog_connection_state_2);
			statesLabels[0].setTextColor(COLOR_DESELECTED);
			statesLabels[1].setTextColor(COLOR_SELECTED);
			statesLabels[2].setTextColor(COLOR_DESELECTED);
			statesImages[0].setImageResource(R.drawable.connection_state_done);
			if (statesImages[0].getAnimation() != null) {
				statesImages[0].clearAnimation();
			}
			statesImages[1].setImageResource(R.drawable.connection_state_progress);
			statesImages[1].startAnimation(anim);
			statesImages[2].setImageResource(R.drawable.connection_state_undone);
			if (statesImages[2].getAnimation() != null) {
				statesImages[2].clearAnimation();
			}
			percent = 35;

			switch (lastSubStatus) {
			// A restarting adapter shows a notice and sets 30%, slightly below the linking step's
			// base of 35.
			case ADAPTER_RESTARTING:
				AndroidUtils.toastBottom(getActivity(), R.string.module_bluetooth_connection_restart).show();
				percent = 30;
				break;
			case ADAPTER_ON:
				percent = 35;
				break;
			case FAILED:
				AndroidUtils.toastBottom(getActivity(), R.string.module_connection_failure).show();
				dismiss();
				break;
			case CANCELED:
				dismiss();
				break;

			default:
				break;
			}
			break;

		case AUTHENTICATING_TO_DEVICE:
			title.setText(R.string.booking_dialog_connection_title_3);
			description.setText(R.string.booking_dialog_connection_description_3);
			currentState.setText(R.string.booking_dialog_connection_state_3);
			statesLabels[0].setTextColor(COLOR_DESELECTED);
			statesLabels[1].setTextColor(COLOR_DESELECTED);
			statesLabels[2].setTextColor(COLOR_SELECTED);
			statesImages[0].setImageResource(R.drawable.connection_state_done);
			if (statesImages[0].getAnimation() != null) {
				statesImages[0].clearAnimation();
			}
			statesImages[1].setImageResource(R.drawable.connection_state_done);
			if (statesImages[1].getAnimation() != null) {
				statesImages[1].clearAnimation();
			}
			statesImages[2].setImageResource(R.drawable.connection_state_progress);
			statesImages[2].startAnimation(anim);
			percent = 70;
			switch (lastSubStatus) {
			case FAILED:
				// Each known error code gets its own toast message; codes 51004 and 51005 share
				// one, and any other code falls back to the generic authentication failure
				// message.
				switch (status.getErrorCode()) {
				case 51001:
					AndroidUtils.toastBottom(getActivity(), R.string.module_authenticate_does_not_respond).show();
					break;
				case 51002:
					AndroidUtils.toastBottom(getActivity(), R.string.module_authenticate_no_fixe).show();
					break;
				case 51003:
					AndroidUtils.toastBottom(getActivity(), R.string.module_authenticate_no_valid).show();
					break;
				case 51004:
					AndroidUtils.toastBottom(getActivity(), R.string.module_authenticate_to_early).show();
					break;
				case 51005:
					AndroidUtils.toastBottom(getActivity(), R.string.module_authenticate_to_early).show();
					break;
				case 51006:
					AndroidUtils.toastBottom(getActivity(), R.string.module_authenticate_invalid_configuration).show();
					break;

				default:
					AndroidUtils.toastBottom(getActivity(), R.string.module_authenticate_fail).show();
					break;
				}
				dismiss();
				break;
			case CANCELED:
				dismiss();
				break;
			// Success, or a skipped authentication, fills the bar to 100% before closing.
			case SUCCESSFUL:
			case SKIPPED:
				percent = 100;
				dismiss();
				break;
			case BEGIN:
				break;
			default:
				break;
			}

			break;
		default:
			break;
		}
		// The bar and label are updated even when the same call has just dismissed the dialog.
		if (percent != null) {
			progress.setProgress(percent);
			percentage.setText(String.valueOf(percent) + "%");
		}
	}

	@Override
	public void dismiss() {
		lastStatus = null;
		lastSubStatus = null;
		Fragment fragment = getFragmentManager().findFragmentByTag(CONNECTION_DIALOG);
		if (fragment != null) {
			getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
		else {
			super.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle arg0) {

	}

	/**
	 * Name inserted into the discovery-failure toast; set it before the first setState.
	 */
	public void setBroadcastName(String broadcastName) {
		this.broadcastName = broadcastName;
	}
}
