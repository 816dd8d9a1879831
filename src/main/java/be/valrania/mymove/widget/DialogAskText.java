/*
 * A question dialog with an editable text field. Its message, button label and initial value come
 * from fragment arguments, and getResult returns the typed text once initWidgetFromView has run.
 */
package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import be.valrania.mymove.R;

@SuppressLint("ValidFragment")
public class DialogAskText extends DialogQuestionBase {

	public static final String KEY_MESSAGE 			= "message";
	public static final String KEY_BUTTON_MESSAGE 	= "buttonMessage";
	public static final String KEY_FIELD_VALUE 	= "fieldValue";
	
	private EditText editText;

	/**
	 * Empty constructor for DialogAskText.
	 */
	public DialogAskText() {
		super(R.layout.popup_ask_text, R.id.btnValidate);
	}
	
	/**
	 * Constructor for DialogAskText.
	 */
	public DialogAskText(int textIdButton) {
		super(R.layout.popup_ask_text, textIdButton);
	}
	
	@Override
	public void initWidgetFromView(View v) {
		super.initWidgetFromView(v);
		
		editText =  (EditText) v.findViewById(R.id.editValue);
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey(KEY_MESSAGE)) {
				TextView tv = (TextView) v.findViewById(R.id.message_to_show);
				tv.setText(arguments.getString(KEY_MESSAGE));
			}
			if (arguments.containsKey(KEY_BUTTON_MESSAGE)) {
				// validateBtnID comes from DialogQuestionBase, so the label is set on whichever
				// view that id finds in the layout.
				TextView tv = (TextView) v.findViewById(validateBtnID);
				tv.setText(arguments.getString(KEY_BUTTON_MESSAGE));
			}
			if (arguments.containsKey(KEY_FIELD_VALUE) && editText != null) {
				String fieldValue = arguments.getString(KEY_FIELD_VALUE);
				int length = fieldValue.length();
				editText.setText(fieldValue);
				// Putting both selection ends at the text length places the cursor after the
				// prefilled value; for example "abc" gives selection (3, 3).
				editText.setSelection(length, length);
			}
		}
	}
	
	/**
	 * @return the result
	 */
	public String getResult() {
		// Returns an empty string when the view was never initialized or the layout has no
		// editValue field.
		return editText != null ? editText.getText().toString() : "";
	}
}
