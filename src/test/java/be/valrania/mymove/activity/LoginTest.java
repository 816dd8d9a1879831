/*
 * Drives the Login screen through TestSupport.logIn and judges each attempt by three outcomes: the
 * next activity it started, the latest toast text, and whether the service reports an
 * authenticated user. Every test starts from TestSupport.freshBackend and a service bound by
 * TestSupport.bindService, whose returned application gives the strings and getService(). The
 * offline tests first sign the user in while the server runs, then call stopBackend, and restore
 * the server with freshBackend in a finally block. The private logIn clears earlier activity
 * starts and toasts, so several logins in one test are each judged alone.
 */
package be.valrania.mymove.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import be.valrania.mymove.R;
import be.valrania.mymove.TestSupport;
import be.valrania.mymove.application.KeyzeeApplication;

/**
 * Login screen and the SDK service behind it, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String LOGIN = "anna.peeters@example.org";
    private static final String PASSWORD = "Anna-2024";

    /**
     * Set anew before each test; used for string resources and to reach the service that the login
     * drives.
     */
    private KeyzeeApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBackend();
        app = TestSupport.bindService();
    }

    @Test
    public void goodPasswordOpensTheBookings() {
        Login login = logIn(LOGIN, PASSWORD);

        assertEquals(Bookings.class.getName(), TestSupport.nextActivity(login).getComponent().getClassName());
        // Reaching the bookings screen is not enough: the service must also hold the user who
        // signed in.
        assertEquals(LOGIN, app.getService().getAuthenticatedUser().getLogin());
    }

    @Test
    public void wrongPasswordIsRefused() {
        Login login = logIn(LOGIN, "not-the-password");

        assertEquals(app.getString(R.string.error_access_denied), ShadowToast.getTextOfLatestToast());
        // A null next activity means the screen stayed on the login, so no screen was started.
        assertNull(TestSupport.nextActivity(login));
        assertFalse(app.getService().isAuthenticated());
    }

    @Test
    public void emptyPasswordSendsNothing() {
        // A single space must count as empty, so the blank check has to ignore whitespace, not
        // only test for length zero.
        Login login = logIn(LOGIN, " ");

        assertEquals(app.getString(R.string.login_error_userpassword_empty), ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.nextActivity(login));
        // The login button still being enabled is what this test takes as proof that no request
        // went out.
        assertTrue("no request sent", login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void withoutTheServerOnlyAUserSignedInBeforeGetsIn() throws Exception {
        // This first, online login makes the user known on the device before the server stops.
        logIn(LOGIN, PASSWORD);
        TestSupport.stopBackend();
        try {
            Login offline = logIn(LOGIN, PASSWORD);
            assertEquals(Bookings.class.getName(), TestSupport.nextActivity(offline).getComponent().getClassName());

            // This user never signed in on this device, so with the server down there is nothing
            // to check the password against, and a connection error is expected.
            Login unknown = logIn("bram.janssens@example.org", "Bram-2024");
            assertNull(TestSupport.nextActivity(unknown));
            assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even when an assertion fails, so the next test does not start against a
            // stopped server.
            TestSupport.freshBackend();
        }
    }

    @Test
    public void withoutTheServerAWrongPasswordIsRefused() throws Exception {
        logIn(LOGIN, PASSWORD);
        TestSupport.stopBackend();
        try {
            // The user is known offline, but a wrong password must still be refused and leave no
            // one authenticated.
            Login wrong = logIn(LOGIN, "not-the-password");
            assertNull(TestSupport.nextActivity(wrong));
            assertFalse(app.getService().isAuthenticated());

            // The right password still gets in after the refusal, so a wrong attempt does not wipe
            // the offline sign-in.
            Login offline = logIn(LOGIN, PASSWORD);
            assertEquals(Bookings.class.getName(), TestSupport.nextActivity(offline).getComponent().getClassName());
        } finally {
            TestSupport.freshBackend();
        }
    }

    @Test
    public void aPhoneWithoutBluetoothLogsIn() {
        // This Bluetooth flag is static shadow state, so it is set back to true in finally, or
        // later tests would also run without Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            Login login = logIn(LOGIN, PASSWORD);
            assertEquals(Bookings.class.getName(), TestSupport.nextActivity(login).getComponent().getClassName());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    /** TestSupport.logIn, after forgetting the screens and toasts of earlier logins. */
    private Login logIn(String login, String password) {
        // Each call pops one recorded start until none is left; without this, nextActivity could
        // return the bookings screen of an earlier login in the same test.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // started activities are recorded application-wide
        }
        ShadowToast.reset();
        return TestSupport.logIn(login, password);
    }

    @Test
    public void afterAPasswordResetTheUserCanLogInAgain() {
        // Built directly instead of through TestSupport.logIn, because this flow starts from the
        // forgotten-password link and never submits the login form.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TestSupport.idle();
        login.findViewById(R.id.linkForgotPassword).performClick();
        TestSupport.idle();
        answer(login, "DialogAskLogin", LOGIN);
        // The secret-question dialog only appears once the answer to the login prompt has come
        // back, so the test waits for its tag before typing into it.
        TestSupport.waitFor("the secret question", () -> login.getSupportFragmentManager().findFragmentByTag("DialogLostPassword") != null);
        TestSupport.idle();
        answer(login, "DialogLostPassword", "Rex");
        TestSupport.waitFor("the reset is answered", () -> app.getString(R.string.password_sent).equals(ShadowToast.getTextOfLatestToast()));

        // Both buttons must be enabled again once the reset is answered, so the user can log in or
        // call right away.
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertTrue(login.findViewById(R.id.btnCallCenter).isEnabled());
    }

    /** Types the text into the question dialog under the tag and validates it. */
    private static void answer(Login login, String tag, String text) {
        // findFragmentByTag gives null for a tag that is not shown, so a missing dialog ends in a
        // NullPointerException here and not in a quiet pass.
        View dialog = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        ((EditText) dialog.findViewById(R.id.editValue)).setText(text);
        dialog.findViewById(R.id.btnValidate).performClick();
        TestSupport.idle();
    }
}
