/*
 * Signs in against a fresh Backend in each test and drives the Login screen's account dialogs,
 * found by their fragment tags, then checks what the server and the SDK service end up holding. A
 * new device is simulated by posting the account's credentials over HTTP with another device id
 * before the app logs in, so the server no longer holds this phone. Helpers find dialogs after
 * idling, read their text views and fill the secret-answer fields.
 */
package be.valrania.mymove.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import be.valrania.mymove.R;
import be.valrania.mymove.TestSupport;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.sdk.ex.State;
import stubs.backend.Backend;

/**
 * The account steps around the login: new terms, a new device confirmed with the secret answer, a
 * forgotten password, and a lost session that leads back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The tests treat Rex as this account's secret answer and Tom as a wrong one.
     */
    private static final String ANNA = "anna.peeters@example.org";
    private static final String ANNA_PASSWORD = "Anna-2024";

    /**
     * Kept so that direct HTTP calls can be built from the server's base URL.
     */
    private Backend backend;
    private KeyzeeApplication app;

    @Before
    public void setUp() throws Exception {
        // A new server and a newly bound service for each test, so no session or booking carries
        // over.
        backend = TestSupport.freshBackend();
        app = TestSupport.bindService();
    }

    @Test
    public void newTermsAreShownAndAcceptingThemSignsIn() {
        // This account has terms it has not accepted, so the login stops at the terms dialog.
        Login login = TestSupport.logIn("bram.janssens@example.org", "Bram-2024");
        DialogFragment terms = dialog(login, "DialogConditions");
        assertTrue(text(terms, R.id.conditions).contains("Bring the car back on time"));
        // Nothing is started until the terms are accepted.
        assertNull(TestSupport.nextActivity(login));

        terms.getView().findViewById(R.id.btnValidate).performClick();

        TestSupport.waitFor("signed in", () -> TestSupport.nextActivity(login) != null);
        assertEquals(Bookings.class.getName(), TestSupport.nextActivity(login).getComponent().getClassName());
    }

    @Test
    public void aNewDeviceIsConfirmedWithTheSecretAnswer() throws Exception {
        // Done before the app's login, so the server already holds another device for the account.
        usedOnAnotherPhone();
        Login login = TestSupport.logIn(ANNA, ANNA_PASSWORD);
        DialogFragment question = dialog(login, "uuidResetDialog");
        assertEquals("Secret question: What was the name of your first pet?", text(question, R.id.secret_question));

        // The dialog asks for the password again along with the answer.
        answer(question, ANNA_PASSWORD, "Rex");

        TestSupport.waitFor("signed in", () -> TestSupport.nextActivity(login) != null);
        assertEquals(Bookings.class.getName(), TestSupport.nextActivity(login).getComponent().getClassName());
    }

    @Test
    public void anotherPhoneUsedSinceTheLastLoginClearsTheKeysKeptHere() throws Exception {
        Login first = TestSupport.logIn(ANNA, ANNA_PASSWORD);
        shadowOf(first).getNextStartedActivity();
        // One booking is made and pulled while this phone is still the account's device.
        BookingsTest.book(app, DateTime.now().plusDays(2), DateTime.now().plusDays(2).plusHours(1), 31L);
        assertEquals(1, BookingsTest.pulled(app).size());
        // This time the other phone's login also sends the secret answer.
        usedOnAnotherPhone("&secretResponse=Rex");

        Login login = TestSupport.logIn(ANNA, ANNA_PASSWORD);
        answer(dialog(login, "uuidResetDialog"), ANNA_PASSWORD, "Rex");

        TestSupport.waitFor("signed in", () -> TestSupport.nextActivity(login) != null);
        // Confirming this phone again leaves the service with no bookings, although one existed
        // before.
        assertTrue(app.getService().getReservations().isEmpty());
    }

    @Test
    public void aWrongSecretAnswerAsksAgain() throws Exception {
        usedOnAnotherPhone();
        Login login = TestSupport.logIn(ANNA, ANNA_PASSWORD);
        DialogFragment first = dialog(login, "uuidResetDialog");

        answer(first, ANNA_PASSWORD, "Tom");

        // The repeated question appears as a new fragment under the same tag, so the check
        // requires an instance other than the first. Each dialog call idles, so evaluating the
        // condition also drives work forward.
        TestSupport.waitFor("asked again", () -> dialog(login, "uuidResetDialog") != null && dialog(login, "uuidResetDialog") != first);
        assertEquals("Secret question: What was the name of your first pet?", text(dialog(login, "uuidResetDialog"), R.id.secret_question));
        assertNull(TestSupport.nextActivity(login));
        // The service stays signed out after the wrong answer.
        assertFalse(app.getService().isAuthenticated());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSecretAnswer() {
        // Built by hand instead of through logIn, since no login is submitted here.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TestSupport.idle();
        ((EditText) login.findViewById(R.id.editUserName)).setText(ANNA);
        // The name typed on the login screen is carried into the dialog that asks for the login.
        login.findViewById(R.id.linkForgotPassword).performClick();
        DialogFragment askLogin = dialog(login, "DialogAskLogin");
        assertEquals(ANNA, ((EditText) askLogin.getView().findViewById(R.id.editValue)).getText().toString());

        askLogin.getView().findViewById(R.id.btnValidate).performClick();
        TestSupport.waitFor("the secret question", () -> dialog(login, "DialogLostPassword") != null);
        DialogFragment question = dialog(login, "DialogLostPassword");
        // Here the question is shown without the prefix the device check adds.
        assertEquals("What was the name of your first pet?", text(question, R.id.message_to_show));
        ((EditText) question.getView().findViewById(R.id.editValue)).setText("Rex");
        question.getView().findViewById(R.id.btnValidate).performClick();

        // Success shows only a toast, so the test waits for that toast.
        TestSupport.waitFor("password sent", () -> ShadowToast.showedToast(app.getString(R.string.password_sent)));
    }

    @Test
    public void aSessionRefusedByTheServerGoesBackToTheLogin() throws Exception {
        // The Bookings intent from the login is kept, so the screen can later be built with the
        // extras the login put in it.
        Intent toBookings = shadowOf(TestSupport.logIn(ANNA, ANNA_PASSWORD)).getNextStartedActivity();
        // The server restarts and forgets its sessions: the next call is refused (703).
        TestSupport.freshBackend();

        // The first server call from Bookings meets the restarted server.
        Bookings bookings = Robolectric.buildActivity(Bookings.class, toBookings).setup().get();

        TestSupport.waitFor("back to the login", () -> TestSupport.nextActivity(bookings) != null);
        Intent next = TestSupport.nextActivity(bookings);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // The error code reaches the login screen as a State extra.
        assertEquals(703, ((State) next.getParcelableExtra(Login.KEY_STATE)).getErrorCode());
        // The bookings screen finishes itself after starting the login.
        assertTrue(bookings.isFinishing());
    }

    /** The account signs in on another phone, which the server then holds as the account's device. */
    private void usedOnAnotherPhone() throws Exception {
        usedOnAnotherPhone("");
    }

    /**
     * more is appended as it is, so it must start with an ampersand. Only the login is
     * URL-encoded, and the body is sent as ISO-8859-1 bytes.
     */
    private void usedOnAnotherPhone(String more) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(backend.baseUrl() + "rest/2.0/private/authenticate").openConnection();
        // Turning on output makes HttpURLConnection send a POST with the form as its body.
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("login=" + URLEncoder.encode(ANNA, "UTF-8") + "&password=" + ANNA_PASSWORD + "&deviceUuid=another-phone" + more)
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        // Reading the code sends the request, and anything but 200 fails the test before the app
        // logs in.
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    /**
     * Idles first so that a dialog shown by posted work is committed. Returns null when no
     * fragment has the tag.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        TestSupport.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Expects the dialog's view to exist and the id to name a TextView.
     */
    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /**
     * Fills the device-check dialog's password and answer fields, then submits.
     */
    private static void answer(DialogFragment dialog, String password, String answer) {
        ((EditText) dialog.getView().findViewById(R.id.user_password)).setText(password);
        ((EditText) dialog.getView().findViewById(R.id.user_response)).setText(answer);
        dialog.getView().findViewById(R.id.btnValidate).performClick();
    }
}
