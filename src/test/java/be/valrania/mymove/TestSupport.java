/*
 * Shared setup and polling helpers for the Robolectric tests. A test calls freshBackend, then
 * bindService, before it opens any screen. idle and waitFor push asynchronous work forward by
 * sleeping briefly and draining the main looper, and logIn combines them into a full sign-in. The
 * only state kept is the running Backend, so the next freshBackend can stop it before starting
 * again on the same port.
 */
package be.valrania.mymove;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import java.io.IOException;
import java.net.URI;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import be.valrania.mymove.activity.Login;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.cache.AppCache;
import be.valrania.mymove.sdk.service.impl.ServiceKeyzeeImpl;
import stubs.backend.Backend;

/**
 * Joins a test to the back-end stand-in and to the SDK service as Android joins them for the app.
 * The build points the client at a loopback port (mymove.server.url, set by the pom before any test
 * runs); the back end is started on that port.
 */
public final class TestSupport {

    /**
     * Null until the first freshBackend call, and stopBackend relies on it having been set.
     */
    private static Backend backend;

    private TestSupport() {
    }

    /** Starts the back end where the client looks for it, or restarts it with only its data file. */
    public static Backend freshBackend() throws IOException {
        // The old server is stopped first because the new one takes the same port from the system
        // property.
        if (backend != null) {
            backend.stop();
        }
        // The property must hold a URI with an explicit port, or getPort gives -1.
        backend = Backend.start(URI.create(System.getProperty("mymove.server.url")).getPort());
        return backend;
    }

    /** The server goes away: calls fail as without a network path to it. */
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * What the system does for KeyzeeApplication.loadService: creates ServiceKeyzeeImpl and hands
     * its binder to whoever binds it.
     */
    public static KeyzeeApplication bindService() {
        // Caches are cleared first, so the service set up next starts with none of an earlier
        // test's state.
        forgetCaches();
        KeyzeeApplication app = (KeyzeeApplication) RuntimeEnvironment.getApplication();
        ServiceKeyzeeImpl service = Robolectric.setupService(ServiceKeyzeeImpl.class);
        // Registers the binder, so that a later bindService with an intent for ServiceKeyzeeImpl
        // receives this instance the way the system would connect it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ServiceKeyzeeImpl.class),
                new ComponentName(app, ServiceKeyzeeImpl.class), service.onBind(null));
        return app;
    }

    /**
     * As on a fresh install: the app's and the SDK's process-wide caches outlive a test in its
     * sandbox, bound to an earlier test's files, while each test gets new, empty app files. So does
     * a key push an earlier test left running, whose end would never reach this test's main looper.
     */
    private static void forgetCaches() {
        try {
            for (Class<?> cache : new Class<?>[] { AppCache.class, Class.forName("be.valrania.mymove.sdk.service.impl.CacheHandler"),
                    Class.forName("be.valrania.mymove.sdk.service.impl.AsyncPushKey") }) {
                // Each class must declare a static field named instance. Setting it with a null
                // receiver drops the singleton it holds.
                Field instance = cache.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or field fails the test at once instead of leaving a stale cache
            // behind.
            throw new AssertionError(e);
        }
    }

    /** Lets background work (server calls, Bluetooth) run, then the main looper. */
    public static void idle() {
        try {
            // The 20 ms sleep gives threads off the main looper time to post their results before
            // the looper is drained.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still drains the looper.
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Idles until the condition holds, at most about half a minute. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Each round sleeps at least 20 ms, so 1500 rounds take about 30 s. The condition is
        // checked before every round and once more for the assertion, which fails with the given
        // message.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Opens the login screen, types the credentials and presses the login button; idles until the
     * screen has the answer (next screen started, or buttons enabled again).
     */
    public static Login logIn(String login, String password) {
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        // Lets the screen's start-up work settle before the fields are filled.
        idle();
        ((EditText) screen.findViewById(R.id.editUserName)).setText(login);
        ((EditText) screen.findViewById(R.id.editUserPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        // A refused login re-enables the button, so this also returns on failure and leaves the
        // outcome for the caller to check.
        waitFor("the login is answered", () -> nextActivity(screen) != null || screen.findViewById(R.id.btnLogin).isEnabled());
        // One more pass so that work posted along with the answer has run before the caller looks
        // at the screen.
        idle();
        return screen;
    }

    /** The activity the given one started last, or null. */
    public static Intent nextActivity(Activity activity) {
        // Peeks without removing, so repeated polling sees the same intent. Callers that build the
        // next screen take it with getNextStartedActivity.
        return shadowOf(activity).peekNextStartedActivity();
    }
}
