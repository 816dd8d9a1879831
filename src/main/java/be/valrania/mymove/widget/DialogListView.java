/*
 * Shows a titled list of damage definitions by their localised names and reports the tapped
 * position to a DialogListViewListener before closing. The full constructor builds the adapter up
 * front. A system re-creation through the no-arg constructor has no adapter, so onCreate closes it
 * at once.
 */
package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.adapter.SimpleArrayAdapter;
import be.valrania.mymove.sdk.api.result.RsDamageDefinition;

import java.util.List;

@SuppressLint("ValidFragment")
public class DialogListView extends DialogFragment {

    private String title;

    public interface DialogListViewListener {

        public void OnItemSelected(DialogListView dialog, int position);
    }

    private DialogListViewListener listener;
    private SimpleArrayAdapter adapter;

    /**
     * Leaves title, listener and adapter null; the dialog then closes in onCreate.
     */
    public DialogListView() {
    }

    /**
     * The labels keep the list order, so a reported position is the index into definitions. An
     * empty list gives an empty dialog.
     */
    public DialogListView(Context ctx, String title, List<? extends RsDamageDefinition.Definition> definitions, DialogListViewListener listener) {
        super();
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        this.title = title;
        this.listener = listener;
        String[] items = new String[definitions.size()];
        for (int i = 0; i < definitions.size(); i++) {
            items[i] = definitions.get(i).getLocalisation();
        }
        adapter = new SimpleArrayAdapter(ctx, items);
    }

    /**
     * Re-created by the system (no-arg constructor), the dialog has neither items nor listener,
     * so it closes; the user opens the list again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adapter == null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.damage_list_widget, container, false);

        final ListView lv = (ListView) v.findViewById(R.id.zones);
        // The listener is told first and the dialog closes after it, whether or not a listener was
        // given.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.OnItemSelected(DialogListView.this, position);
                }
                dismiss();
            }
        });
        TextView tv = (TextView) v.findViewById(R.id.damage_list_widget_title);
        // The title can be null here, which leaves the title view empty.
        tv.setText(title);
        lv.setAdapter(adapter);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
