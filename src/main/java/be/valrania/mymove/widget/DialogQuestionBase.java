/*
 * Base for question dialogs: the constructor fixes the layout and button ids, and onCreateView
 * inflates the layout and calls initWidgetFromView, which wires the validate button. No field
 * holds the listener; every click and every cancel fetches it again from the fragment's arguments.
 * The arguments must therefore hold a DialogListener under "listener" before the dialog is shown.
 */
package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Question popup: inflates its layout and hands the validate button and a cancel to the
 * DialogListener found in the "listener" argument. The dialog closes on validate only when the
 * listener's onValidate returns true.
 */
@SuppressLint("ValidFragment")
public abstract class DialogQuestionBase extends DialogFragment {

	private static final String KEY_LISTENER = "listener";

	private int layoutId;
	protected int validateBtnID;

	public DialogQuestionBase(int layoutId, int validateBtnID) {
		// Called in the constructor, before the dialog is created, so the style applies when the
		// dialog window is built.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		this.layoutId = layoutId;
		this.validateBtnID = validateBtnID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(layoutId, container, false);
		initWidgetFromView(v);
		return v;
	}

	/**
	 * Wires the validate button. Subclasses call super, then bind their own views and arguments.
	 */
	public void initWidgetFromView(View v) {
		v.findViewById(validateBtnID).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getListener().onValidate(DialogQuestionBase.this)) {
					dismiss();
				}
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener hears the cancel first; the superclass then finishes its own cancel
		// handling.
		getListener().onCancel(this);
		super.onCancel(dialog);
	}

	/**
	 * The listener may have been put with putParcelable or putSerializable; either way it is a
	 * DialogListener.
	 */
	private DialogListener<?> getListener() {
		// A missing listener gives null, and the call that follows throws NullPointerException; a
		// value of another type throws ClassCastException.
		return (DialogListener<?>) getArguments().getParcelable(KEY_LISTENER);
	}

	/**
	 * Callbacks of a DialogQuestionBase, passed to it in its arguments. Subclasses write their own
	 * state after super.writeToParcel and give their Parcelable.Creator through getCreator().
	 */
	public static abstract class DialogListener<T> implements Parcelable {

		/**
		 * @return true when the dialog may close
		 */
		public abstract boolean onValidate(DialogQuestionBase dialog);

		public abstract void onCancel(DialogQuestionBase dialog);

		public abstract Parcelable.Creator<T> getCreator();

		@Override
		public int describeContents() {
			// Zero reports that the parcel holds no file descriptors.
			return 0;
		}

		/**
		 * The base has no state to write.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
	}
}
