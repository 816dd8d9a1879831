/*
 * Shows a DialogConditions with a listener passed as its "listener" argument and presses the
 * validate button twice. The listener must be asked on each press, and the dialog must be
 * dismissed only after the listener returns true.
 */
package be.valrania.mymove.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import be.valrania.mymove.R;

@RunWith(RobolectricTestRunner.class)
public class DialogQuestionBaseTest {

    /**
     * The test listener counts onValidate calls and answers with its accept flag, which the test
     * flips between the two clicks.
     */
    static class Answer extends DialogQuestionBase.DialogListener<Answer> {
        boolean accept;
        int validations;

        @Override
        public boolean onValidate(DialogQuestionBase dialog) {
            validations++;
            return accept;
        }

        @Override
        public void onCancel(DialogQuestionBase dialog) {
        }

        @Override
        public Parcelable.Creator<Answer> getCreator() {
            return null;
        }
    }

    @Test
    public void validateClosesTheDialogOnlyWhenTheListenerAccepts() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Answer answer = new Answer();
        DialogConditions dialog = new DialogConditions();
        Bundle bundle = new Bundle();
        bundle.putParcelable("listener", answer);
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), "tc");
        activity.getSupportFragmentManager().executePendingTransactions();

        dialog.getView().findViewById(R.id.btnValidate).performClick();
        // Dismissal is also a fragment transaction, so it is run before isAdded is checked.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dialog.isAdded());

        // The dialog sees this change because the activity is never recreated, so the bundle hands
        // back this same object rather than a parcelled copy.
        answer.accept = true;
        dialog.getView().findViewById(R.id.btnValidate).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());
        assertEquals(2, answer.validations);
    }
}
