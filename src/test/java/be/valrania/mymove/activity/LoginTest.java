package be.valrania.mymove.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import be.valrania.mymove.R;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.ServiceKeyzee;
import be.valrania.mymove.sdk.service.impl.ServiceKeyzeeImpl;
import be.valrania.mymove.sdk.service.listener.CreateReservationListener;
import be.valrania.mymove.sdk.service.listener.PullReservationsListener;
import be.valrania.mymove.sdk.service.listener.UserVehiclesListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;
import stubs.backend.Backend;

/**
 * Login screen and SDK service against the back-end stand-in (stubs.backend), which the client
 * reaches through the mymove.server.url property.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String LOGIN = "anna.peeters@example.org";
    private static final String PASSWORD = "Anna-2024";

    private static Backend backend;
    private static int port;

    private KeyzeeApplication app;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0);
        port = backend.port();
        System.setProperty("mymove.server.url", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The SDK service, bound the way KeyzeeApplication.loadService binds it. */
    @Before
    public void bindService() {
        app = (KeyzeeApplication) RuntimeEnvironment.getApplication();
        ServiceKeyzeeImpl service = Robolectric.setupService(ServiceKeyzeeImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ServiceKeyzeeImpl.class),
                new ComponentName(app, ServiceKeyzeeImpl.class), service.onBind(null));
    }

    @Test
    public void goodPasswordOpensTheBookings() throws Exception {
        Login login = logIn(LOGIN, PASSWORD);

        assertEquals(Bookings.class.getName(), nextActivity(login).getComponent().getClassName());
        assertTrue(app.getService().isAuthenticated());
        assertEquals(LOGIN, app.getService().getUser_2().getLogin());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Login login = logIn(LOGIN, "not-the-password");

        assertEquals(app.getString(R.string.error_access_denied), ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity(login));
        assertFalse(app.getService().isAuthenticated());
    }

    @Test
    public void emptyPasswordSendsNothing() throws Exception {
        Login login = logIn(LOGIN, " ");

        assertEquals(app.getString(R.string.login_error_userpassword_empty), ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity(login));
        assertTrue("no request sent", login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void bookingCreatedIsPulledBack() throws Exception {
        logIn(LOGIN, PASSWORD);
        ServiceKeyzee service = app.getService();

        Result<KeyzeeUserVehicle> vehicles = new Result<KeyzeeUserVehicle>();
        service.getUserVehicles(vehicles);
        Long assignationId = vehicles.await().getAssignations().get(0).getId();

        DateTime begin = DateTime.now().plusDays(3).withTime(10, 0, 0, 0);
        Result<KeyzeeReservation> created = new Result<KeyzeeReservation>();
        service.createReservation(begin, begin.plusHours(2), assignationId, false, true, null, created);
        Long id = created.await().getId();

        service.cleanKeyCache();
        Result<List<KeyzeeReservation>> pulled = new Result<List<KeyzeeReservation>>();
        service.pullReservations(pulled);

        assertTrue(ids(pulled.await()).contains(id));
        assertEquals(begin.getMillis(), service.getReservation(id).getRequestData().getStartDate().getMillis());
    }

    @Test
    public void withoutServerAKnownUserSignsInFromTheCache() throws Exception {
        logIn(LOGIN, PASSWORD);
        backend.stop();
        try {
            Login offline = logIn(LOGIN, PASSWORD);
            assertEquals(Bookings.class.getName(), nextActivity(offline).getComponent().getClassName());

            Login unknown = logIn("bram.janssens@example.org", "Bram-2024");
            assertNull(nextActivity(unknown));
            assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            backend = Backend.start(port);
        }
    }

    private Login logIn(String login, String password) throws Exception {
        Login activity = Robolectric.buildActivity(Login.class).setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.editUserName)).setText(login);
        ((EditText) activity.findViewById(R.id.editUserPassword)).setText(password);
        ShadowToast.reset();
        activity.findViewById(R.id.btnLogin).performClick();
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0 && nextActivity(activity) == null
                && !activity.findViewById(R.id.btnLogin).isEnabled(); i++) {
            idle();
        }
        return activity;
    }

    private static Intent nextActivity(Login login) {
        return shadowOf(login).peekNextStartedActivity();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(25);
        ShadowLooper.idleMainLooper();
    }

    private static java.util.Set<Long> ids(List<KeyzeeReservation> reservations) {
        java.util.Set<Long> ids = new java.util.HashSet<Long>();
        for (KeyzeeReservation reservation : reservations) {
            ids.add(reservation.getId());
        }
        return ids;
    }

    /** Takes the outcome of one SDK call; any error fails the test. */
    private static class Result<T> implements UserVehiclesListener, CreateReservationListener, PullReservationsListener {
        private Object value;

        @SuppressWarnings("unchecked")
        T await() throws InterruptedException {
            for (int i = 0; i < 400 && value == null; i++) {
                idle();
            }
            assertNotNull("no answer", value);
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
