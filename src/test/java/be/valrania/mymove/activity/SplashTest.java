/*
 * Builds the Splash activity, waits until it starts its next screen and checks which one it chose.
 * Before that, a test can put a user marked as logged into AppCache, and that decides between the
 * login screen and an automatic sign-in. When the cached password is refused, the intent is used
 * to build the Login screen, which must show the denial, empty the password field and mark the
 * cached user as no longer logged.
 */
package be.valrania.mymove.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import be.valrania.mymove.R;
import be.valrania.mymove.TestSupport;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.cache.AppCache;
import be.valrania.mymove.pojo.AppUser;

/**
 * Opening the app: the splash goes on to the login screen, or signs a cached logged user in again
 * and goes on to the bookings; a cached user the server refuses is logged out on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private KeyzeeApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBackend();
        app = TestSupport.bindService();
    }

    @Test
    public void withoutALoggedUserTheSplashOpensTheLogin() {
        assertEquals(Login.class.getName(), openApp().getComponent().getClassName());
    }

    @Test
    public void aCachedLoggedUserIsSignedInAgainAndSeesTheBookings() {
        // The cached password matches the server's, so the automatic sign-in succeeds.
        cacheAnna("Anna-2024");

        assertEquals(Bookings.class.getName(), openApp().getComponent().getClassName());
        assertEquals("anna.peeters@example.org", app.getService().getAuthenticatedUser().getLogin());
    }

    @Test
    public void aCachedUserTheServerRefusesIsLoggedOutOnTheLogin() {
        // This cached password no longer matches, so the automatic sign-in is refused.
        cacheAnna("an-old-password");

        // The refusal only shows once the Login screen is built from the splash's intent, so the
        // toast and field checks come after this.
        Login login = Robolectric.buildActivity(Login.class, openApp()).setup().get();

        assertEquals(app.getString(R.string.error_access_denied), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) login.findViewById(R.id.editUserPassword)).getText().toString());
        // The cached user is kept but marked as logged out, so the next launch does not try the
        // refused password again.
        assertFalse(AppCache.getInstance(app).getLastUser().isLogged());
    }

    /** Anna as the app keeps her after a login on this phone. */
    private void cacheAnna(String password) {
        AppUser user = new AppUser();
        user.setId(7L);
        user.setLogin("anna.peeters@example.org");
        user.setPassword(password);
        // Marked as logged, because the splash treats only a logged cached user as one to sign in
        // again.
        user.setLogged(true);
        AppCache.getInstance(app).saveLastUser(user);
    }

    private static Intent openApp() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The splash moves on asynchronously, so the test waits until a started activity is
        // recorded before taking it.
        TestSupport.waitFor("the splash moves on", () -> TestSupport.nextActivity(splash) != null);
        return shadowOf(splash).getNextStartedActivity();
    }
}
