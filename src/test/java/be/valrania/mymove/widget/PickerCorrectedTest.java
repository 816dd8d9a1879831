/*
 * Checks that DatePickerCorrected and TimePickerCorrected give the listener the value set by
 * updateDate or updateTime after show, not the starting value, when the positive button is
 * pressed.
 */
package be.valrania.mymove.widget;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickerCorrectedTest {

    @Test
    public void theDatePickedBeforeOkReachesTheListener() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // An array is used because the lambda can only capture an effectively final local, and the
        // listener writes into its slots.
        final int[] set = new int[3];
        DatePickerCorrected picker = new DatePickerCorrected(activity, (view, year, month, day) -> {
            set[0] = year;
            set[1] = month;
            set[2] = day;
        }, 2026, 0, 1);
        picker.show();

        picker.updateDate(2026, 5, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A dialog button click reaches its listener through a message on the main looper. Idling
        // the looper runs that message before the check.
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new int[] {2026, 5, 15}, set);
    }

    @Test
    public void theTimePickedBeforeOkReachesTheListener() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final int[] set = new int[2];
        TimePickerCorrected picker = new TimePickerCorrected(activity, (view, hour, minute) -> {
            set[0] = hour;
            set[1] = minute;
        }, 10, 0, true);
        picker.show();

        // As in the date test, the time is changed after show, so a picker that kept its starting
        // time would fail here.
        picker.updateTime(14, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new int[] {14, 30}, set);
    }
}
