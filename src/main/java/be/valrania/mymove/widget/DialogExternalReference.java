/*
 * Shows a question dialog for an external reference. It pre-fills the text field from the
 * KEY_EXT_REFERENCE argument and allows only ASCII letters and digits to be entered.
 * getExternalReference reads the field, so it is valid only after initWidgetFromView has run.
 */
package be.valrania.mymove.widget;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import be.valrania.mymove.R;

public class DialogExternalReference extends DialogQuestionBase {

    public static final String KEY_EXT_REFERENCE="extReference";

    /**
     * Dialog that asks the user for an alphanumeric external reference
     */
    public DialogExternalReference() {
        super(R.layout.dialog_external_ref, R.id.validate_reference);
    }

    private EditText extRefEditText;
    @Override
    public void initWidgetFromView(View v) {
        super.initWidgetFromView(v);
        extRefEditText=(EditText) v.findViewById(R.id.user_reference);
        Bundle b=getArguments();;
        if (b!=null && b.containsKey(KEY_EXT_REFERENCE)) {
            extRefEditText.setText(b.getString(KEY_EXT_REFERENCE));
        }
        // Replaces any filters the layout set on the field, so this filter is the only one.
        extRefEditText.setFilters(new InputFilter[]{alphanumericFilter});
        //TODO check a max size for the reference
    }

    /**
     * Accepts an inserted chunk only if it is empty, as with a deletion, or made entirely of ASCII
     * letters and digits. Otherwise it returns "", which drops the whole chunk: pasting "AB-12"
     * inserts nothing.
     */
    private static final InputFilter alphanumericFilter= new InputFilter() {
        public CharSequence filter(CharSequence src, int arg1, int arg2, Spanned arg3, int arg4, int arg5) {
            if (src.equals("") || src.toString().matches("[a-zA-Z0-9]+")){
                return src;
            }
            return "";
        }
    };

    /**
     * Throws if called before initWidgetFromView has set the field.
     */
    public String getExternalReference() {
        return extRefEditText.getText().toString();
    }

}
