/*
 * Checks that ProcessErrorImpl, given error code 35, shows the check-in-already-done warning and
 * returns true, which the test name reads as letting the caller go on.
 */
package be.valrania.mymove.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import be.valrania.mymove.R;

/**
 * A plain Application replaces the app's own application class, so the error handler runs without
 * the service setup the other tests need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessErrorImplTest {

    @Test
    public void aCheckInAlreadyDoneIsWarnedAsACheckInAndTheCallerGoesOn() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new ProcessErrorImpl(app).processError(35));
        assertEquals(app.getString(R.string.warning_check_in_already_done), ShadowToast.getTextOfLatestToast());
    }
}
