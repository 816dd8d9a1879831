package be.valrania.mymove.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import be.valrania.mymove.R;
import be.valrania.mymove.TestSupport;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.ServiceKeyzee;
import be.valrania.mymove.sdk.service.listener.CreateReservationListener;
import be.valrania.mymove.sdk.service.listener.PullReservationsListener;
import be.valrania.mymove.sdk.service.listener.UserVehiclesListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;

/**
 * Login screen and the SDK service behind it, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String LOGIN = "anna.peeters@example.org";
    private static final String PASSWORD = "Anna-2024";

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
        assertEquals(LOGIN, app.getService().getUser_2().getLogin());
    }

    @Test
    public void wrongPasswordIsRefused() {
        Login login = logIn(LOGIN, "not-the-password");

        assertEquals(app.getString(R.string.error_access_denied), ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.nextActivity(login));
        assertFalse(app.getService().isAuthenticated());
    }

    @Test
    public void emptyPasswordSendsNothing() {
        Login login = logIn(LOGIN, " ");

        assertEquals(app.getString(R.string.login_error_userpassword_empty), ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.nextActivity(login));
        assertTrue("no request sent", login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void aBookingCreatedIsPulledBack() {
        ServiceKeyzee service = logIn(LOGIN, PASSWORD).getService();

        Answer<KeyzeeUserVehicle> vehicles = new Answer<KeyzeeUserVehicle>();
        service.getUserVehicles(vehicles);
        Long assignationId = vehicles.await().getAssignations().get(0).getId();

        DateTime begin = DateTime.now().plusDays(3).withTime(10, 0, 0, 0);
        Answer<KeyzeeReservation> created = new Answer<KeyzeeReservation>();
        service.createReservation(begin, begin.plusHours(2), assignationId, false, true, null, created);
        Long id = created.await().getId();

        // Login does this when another phone was used: the session goes on without stored keys.
        service.cleanKeyCache();
        Answer<List<KeyzeeReservation>> pulled = new Answer<List<KeyzeeReservation>>();
        service.pullReservations(pulled);

        List<Long> ids = new ArrayList<Long>();
        for (KeyzeeReservation reservation : pulled.await()) {
            ids.add(reservation.getId());
        }
        assertTrue(ids.contains(id));
        assertEquals(begin.getMillis(), service.getReservation(id).getRequestData().getStartDate().getMillis());
    }

    @Test
    public void withoutTheServerOnlyAUserSignedInBeforeGetsIn() throws Exception {
        logIn(LOGIN, PASSWORD);
        TestSupport.stopBackend();
        try {
            Login offline = logIn(LOGIN, PASSWORD);
            assertEquals(Bookings.class.getName(), TestSupport.nextActivity(offline).getComponent().getClassName());

            Login unknown = logIn("bram.janssens@example.org", "Bram-2024");
            assertNull(TestSupport.nextActivity(unknown));
            assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            TestSupport.freshBackend();
        }
    }

    /** TestSupport.logIn, after forgetting the screens and toasts of earlier logins. */
    private Login logIn(String login, String password) {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // started activities are recorded application-wide
        }
        ShadowToast.reset();
        return TestSupport.logIn(login, password);
    }

    /** Takes the outcome of one SDK call; an error state fails the test. */
    private static class Answer<T> implements UserVehiclesListener, CreateReservationListener, PullReservationsListener {
        private Object value;

        @SuppressWarnings("unchecked")
        T await() {
            TestSupport.waitFor("an answer", () -> value != null);
            if (value instanceof State) {
                throw new AssertionError("state " + ((State) value).getErrorCode());
            }
            return (T) value;
        }

        @Override
        public void onProcessDone() {
        }

        @Override
        public void onAccesDenied(State state) {
            value = state;
        }

        @Override
        public void onError(State state) {
            value = state;
        }

        @Override
        public void onVehicle(KeyzeeUserVehicle userVehicle) {
            value = userVehicle;
        }

        @Override
        public void onCreate(KeyzeeReservation reservation) {
            value = reservation;
        }

        @Override
        public void OnUserAlreadyHasReservation(State state, KeyzeeReservation reservation) {
            value = state;
        }

        @Override
        public void OnVehicleNotAvailable(State state, KeyzeeUserVehicle alternative) {
            value = state;
        }

        @Override
        public void onPullReservation(List<KeyzeeReservation> reservations) {
            value = reservations;
        }
    }
}
