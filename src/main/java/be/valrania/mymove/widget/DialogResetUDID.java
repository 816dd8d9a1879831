/*
 * Builds a question dialog on DialogQuestionBase with the change-UUID layout and its validate
 * button. The dialog shows a secret question taken from its arguments and collects a password and
 * an answer to that question.
 */
package be.valrania.mymove.widget;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import be.valrania.mymove.R;

/**
 * @see DialogQuestionBase
 * 
 *
 */
public class DialogResetUDID extends DialogQuestionBase 
{
	public static final String KEY_SECRET_QUESTION = "secretQuestion";
	private EditText passwordEditText;
	private EditText responseEditText;
	
	public DialogResetUDID ()
	{
		super(R.layout.popup_change_uuid, R.id.btnValidate);
    }
	
	@Override
	public void initWidgetFromView (View v)
	{
		super.initWidgetFromView(v);
		TextView tv = (TextView) v.findViewById(R.id.secret_question);
		Bundle arguments = getArguments();
		
		// Without the KEY_SECRET_QUESTION argument the label keeps its layout text. With it, the
		// question is appended to the localized prefix.
		if (arguments != null && arguments.containsKey(KEY_SECRET_QUESTION)){
			tv.setText(getResources().getString(R.string.label_change_udid_question) + arguments.getString(KEY_SECRET_QUESTION));
		}
		
	    
	    passwordEditText = (EditText) v.findViewById(R.id.user_password);
	    passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    responseEditText = (EditText) v.findViewById(R.id.user_response);
	    responseEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
	}
	
	/**
	 * @return password set by user
	 */
	public String getPassword()
	{
		// Reads the field set in initWidgetFromView, so that method must have run first.
		return passwordEditText.getText().toString();
	}
	
	/**
	 * @return response to secret question
	 */
	public String getResponse()
	{
		// Reads the answer field, which also exists only after initWidgetFromView.
		return responseEditText.getText().toString();
	}
	
}
