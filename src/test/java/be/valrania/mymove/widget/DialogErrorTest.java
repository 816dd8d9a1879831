/*
 * Shows a DialogError in a Robolectric FragmentActivity and reads its two text views: the title
 * reads "Error" whether the message comes from a string or from a string resource. The second test
 * recreates the activity, so both texts must come back on the restored dialog.
 */
package be.valrania.mymove.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import be.valrania.mymove.R;

/**
 * The plain Application class is used, so the app's own Application class is not created for these
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogErrorTest {

    @Test
    public void showsTheMessageUnderTheErrorTitle() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        DialogError dialog = new DialogError("No car found");
        dialog.show(activity.getSupportFragmentManager(), "error");
        // show only commits a fragment transaction, and running it now is what makes getView
        // return a view below.
        activity.getSupportFragmentManager().executePendingTransactions();

        View view = dialog.getView();
        assertEquals("Error", ((TextView) view.findViewById(R.id.dialog_error_title)).getText().toString());
        assertEquals("No car found", ((TextView) view.findViewById(R.id.error_message_id)).getText().toString());
    }

    @Test
    public void theErrorKeepsItsTitleAndMessageWhenTheScreenIsTurned() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        new DialogError(R.string.dialog_extend_cant).show(screen.get().getSupportFragmentManager(), "error");
        screen.get().getSupportFragmentManager().executePendingTransactions();

        screen.recreate();

        // After recreate, the fragment manager holds a new DialogError instance, so the test looks
        // it up by tag instead of reusing the one it showed.
        View view = screen.get().getSupportFragmentManager().findFragmentByTag("error").getView();
        assertEquals("Error", ((TextView) view.findViewById(R.id.dialog_error_title)).getText().toString());
        assertEquals(screen.get().getString(R.string.dialog_extend_cant),
                ((TextView) view.findViewById(R.id.error_message_id)).getText().toString());
    }
}
