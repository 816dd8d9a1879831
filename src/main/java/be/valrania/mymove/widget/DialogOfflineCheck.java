/*
 * Shows a title-less confirmation dialog whose two checkboxes must both be ticked before the
 * validate button works, then reports the outcome to a DialogOfflineCheckListener. The listener
 * lives only in a field set by the second constructor. The no-arg constructor leaves it null, so
 * every callback is guarded and the dialog still closes without one. Validating calls onValidate
 * and then dismisses. The decline button and a system cancel, such as the back key or an outside
 * touch, both call onCancel.
 */
package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import be.valrania.mymove.R;

/**
 * Popup for Offline check confirmation
 * 
 */
@SuppressLint("ValidFragment")
public class DialogOfflineCheck extends DialogFragment {

	private DialogOfflineCheckListener listener;

	public DialogOfflineCheck(){

	}

	public DialogOfflineCheck (DialogOfflineCheckListener listener){
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		this.listener=listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.offline_check_out, container,
				false);
		// listener set for user data validation
		final CheckBox location = (CheckBox) view
				.findViewById(R.id.check_location);
		final CheckBox operator = (CheckBox) view
					.findViewById(R.id.check_operator);
		
		final Button validate = (Button) view
				.findViewById(R.id.validate_button);
		// One listener serves both boxes and reads the state of both on each change, so unticking
		// either box disables validate again.
		final CompoundButton.OnCheckedChangeListener checkListener=new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (location.isChecked() && operator.isChecked()){
					validate.setEnabled(true);
				} else {
					validate.setEnabled(false);
				}
				
			}
		};
		location.setOnCheckedChangeListener(checkListener);
		operator.setOnCheckedChangeListener(checkListener);
		
			// listener for user activation button
			validate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both boxes are checked again at click time. If they are not both ticked, an
					// error dialog appears and this dialog stays open.
					if (location.isChecked() && operator.isChecked()) {
						if(listener!=null)listener.onValidate();
						dismiss();
					} else {
						DialogError error = new DialogError(R.string.error);
						error.show(getFragmentManager(), "error");
					}
				}

			});
		
		// The button starts disabled, and only checkListener enables it.
		validate.setEnabled(false);
		
		Button decline = (Button) view.findViewById(R.id.decline_button);
		decline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// dismiss() does not pass through the onCancel override below, so on the decline
				// path this is the only onCancel call.
				if(listener!=null)listener.onCancel();
				dismiss();
				
			}
		});
		
		return view;
	}
	
	@Override
	public void onCancel (DialogInterface dialog){
		super.onCancel(dialog);
		if(listener!=null)listener.onCancel();
	}
	
	

	/**
	 * inner interface for DialogOfflineCheck
	 *
	 */
	public static interface DialogOfflineCheckListener {

		/**
		 * the user Validate the conditions
		 */
		void onValidate();

		/**
		 * the user Canceling the Offline operation
		 */
		void onCancel();
	}

}
