/*
 * Shows an error dialog whose title comes from a string resource id and whose body comes from
 * either a literal message or a message resource id. The constructors set these values, and
 * onSaveInstanceState and onCreate carry them across a system re-creation. onCreateView then picks
 * the literal message over the resource id.
 */
package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrania.mymove.R;

@SuppressLint("ValidFragment")
public class DialogError extends DialogFragment {

   
    /**
     * Resource ids for the title and the body; the body id is used only when message is null.
     */
    int errorTitleID;
    int errorMessageID;
	private String message;

    public DialogError() {
    }

    /**
     * A literal message takes priority over any message id, and the title falls back to the
     * generic error title.
     */
    public DialogError(String message) {
    	setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    	this.message = message;
    	errorTitleID=R.string.error_title;
    }
    
    /**
     * Uses the generic error title with the given message resource.
     */
    public DialogError(int errorMessageID) {
    	this(R.string.error_title, errorMessageID);
    }

    public DialogError(int titleID, int errorMessageID) {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        this.errorTitleID = titleID;
        this.errorMessageID = errorMessageID;

    }

    /**
     * A dialog re-created by the system (rotation, process restore) comes through the no-arg
     * constructor: the title, message id and message come back from its saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            errorTitleID = savedInstanceState.getInt("errorTitleID");
            errorMessageID = savedInstanceState.getInt("errorMessageID");
            message = savedInstanceState.getString("message");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("errorTitleID", errorTitleID);
        outState.putInt("errorMessageID", errorMessageID);
        outState.putString("message", message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_error, container, false);
        TextView title=(TextView) v.findViewById(R.id.dialog_error_title);
        // setText with an int treats the value as a resource id, so a dialog created with no title
        // id would fail to resolve it.
        title.setText(this.errorTitleID);
        TextView tv = (TextView) v.findViewById(R.id.error_message_id);
    	// A non-null message, even an empty one, hides errorMessageID.
    	if (message!= null) {
    		tv.setText(message);
    	} else {
    		tv.setText(errorMessageID);
    	}
        return v;
    }

}
