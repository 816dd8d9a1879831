/*
 * Only the code constructor exists, so this view cannot be inflated from an XML layout.
 */
package be.valrania.mymove.components;

import android.content.Context;
import android.widget.TextView;

/**
 * Text cell built in code by the planning calendar.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }
}
