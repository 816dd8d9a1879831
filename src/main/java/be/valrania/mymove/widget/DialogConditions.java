/*
 * Shows a question dialog built from the popup_tc layout, with btnValidate as its validate button,
 * and fills its conditions text from the fragment arguments.
 */
package be.valrania.mymove.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import be.valrania.mymove.R;

public class DialogConditions extends DialogQuestionBase {

    public static final String KEY_CONDITION="condition";

    /**
     * Dialog that shows the conditions passed in the arguments
     */
    public DialogConditions() {
        super(R.layout.popup_tc, R.id.btnValidate);
    }

    @Override
    public void initWidgetFromView(View v) {
        super.initWidgetFromView(v);
        TextView tv=(TextView) v.findViewById(R.id.conditions);
        Bundle b=getArguments();;
        // The text is set only when the layout has the conditions view and the arguments hold
        // KEY_CONDITION; otherwise the layout's own text stays.
        if (tv!=null && b!=null && b.containsKey(KEY_CONDITION)) {
            tv.setText(b.getString(KEY_CONDITION));
        }
    }

}
