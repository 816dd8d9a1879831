/*
 * Tests SDK calls of ServiceKeyzee after a real sign-in in setUp: signing in again with a token,
 * listing the user's stations, a pull with no session, and a push of checked-in keys. Answer waits
 * for a single callback and turns an error State into a failed test. The push test builds its own
 * key cache by reflection: it reads the service's private cache, puts in an order of keys the
 * server will partly refuse, and clears AsyncPushKey's static instance before it pushes.
 */
package be.valrania.mymove.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.util.Pair;

import be.valrania.mymove.TestSupport;
import be.valrania.mymove.activity.BookingsTest;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.sdk.enums.KeyzeeSyncStage;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.AuthenticateListener;
import be.valrania.mymove.sdk.service.listener.PullReservationsListener;
import be.valrania.mymove.sdk.service.listener.PushReservationListener;
import be.valrania.mymove.sdk.service.listener.UserStationsListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeTermsAndConditions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservationData;

/**
 * The SDK calls no screen makes: signing in with a token, the user's stations, and pulls and pushes
 * of the keys with a listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceKeyzeeTest {

    private ServiceKeyzee service;

    @Before
    public void signIn() throws Exception {
        TestSupport.freshBackend();
        TestSupport.bindService();
        // The service is taken from the Login activity that the successful login returns.
        service = TestSupport.logIn("anna.peeters@example.org", "Anna-2024").getService();
        assertTrue(service.isAuthenticated());
    }

    @Test
    public void aTokenSignsTheUserInAgain() {
        // The token is read before endUserSession, since the test needs it once the session is
        // gone.
        String token = service.getToken().getValue();
        service.endUserSession();

        Answer answer = new Answer();
        service.authenticateToken(token, answer);

        assertEquals("anna.peeters@example.org", ((KeyzeeUser) answer.await()).getLogin());
        assertTrue(service.isAuthenticated());
        // A sign-in by token gives out a new token; it must not hand back the one it was given.
        assertNotEquals(token, service.getToken().getValue());
    }

    @Test
    public void theUserStationsAreListed() {
        Answer answer = new Answer();
        service.getUserStations(answer);

        List<String> names = new ArrayList<String>();
        for (Object station : (List<?>) answer.await()) {
            names.add(((KeyzeeStation) station).getName());
        }
        // Exactly two stations are expected, so an extra or missing one fails even when both names
        // are present.
        assertEquals(2, names.size());
        assertTrue(names.contains("Central Station"));
        assertTrue(names.contains("South Park"));
    }

    @Test
    public void aPullWithoutASignedInUserIsNotAConnectionFault() {
        service.endUserSession();
        // A one-element array, so the anonymous listener can store the state it receives.
        final State[] error = new State[1];
        service.pullReservations(new PullReservationsListener() {
            public void onPullReservation(List<KeyzeeReservation> reservations) { }
            public void onProcessDone() { }
            public void onAccesDenied(State state) { error[0] = state; }
            public void onError(State state) { error[0] = state; }
        });
        TestSupport.waitFor("an error", () -> error[0] != null);

        // Either callback may report it; the test only asks for code 20000, whichever path carried
        // it.
        assertEquals(20000, error[0].getErrorCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPushReportsTheKeyTheServerRefusedThoughALaterOneWentThrough() throws Exception {
        // Ten minutes ahead, cut to a whole minute: a run at 14:23:41.500 gives a begin of
        // 14:33:00.000.
        DateTime begin = DateTime.now().plusMinutes(10).withSecondOfMinute(0).withMillisOfSecond(0);
        Long bookedId = BookingsTest.book((KeyzeeApplication) RuntimeEnvironment.getApplication(), begin, begin.plusHours(1), 31L).getId();

        // Checked in while offline: a booking the server no longer knows, then the one just booked.
        Object cache = field(service, "cache");
        Method keysOf = cache.getClass().getDeclaredMethod("getSdkKeys");
        keysOf.setAccessible(true);
        SdkKey bookedKey = ((Map<?, SdkKey>) keysOf.invoke(cache)).get(bookedId);
        // A reservation with id 999, which the test treats as one the server does not know; it
        // runs from an hour before begin to an hour after.
        SdkReservation gone = new SdkReservation(999L, 1, false, false, false, 0.01, 15, 0,
                new SdkReservationData(begin.minusHours(1), begin.plusHours(1), null, null), new SdkReservationData(),
                null, null, null, "");
        // LinkedHashMap keeps insertion order, so the unknown key is pushed before the booked one,
        // and the refusal comes before a success.
        Map<Long, SdkKey> keys = new LinkedHashMap<Long, SdkKey>();
        keys.put(999L, new SdkKey(null, gone));
        keys.put(bookedId, bookedKey);
        for (SdkKey key : keys.values()) {
            // Each key gets a check-in and a check-in file line, so the push has a check-in to
            // send for both.
            key.doChecking("", System.currentTimeMillis(), DateTime.now(), null, true);
            key.getInformation().getCheckingIn().setFileWrite("checked in|&|");
        }
        Method setKeys = cache.getClass().getDeclaredMethod("setSdkKeys", Map.class);
        setKeys.setAccessible(true);
        setKeys.invoke(cache, keys);
        // Sets AsyncPushKey's static instance to null before pushing, so the push does not depend
        // on what earlier tests left there.
        Field running = Class.forName("be.valrania.mymove.sdk.service.impl.AsyncPushKey").getDeclaredField("instance");
        running.setAccessible(true);
        running.set(null, null);

        // Slot 0 holds "done" or the error State, and slot 1 holds the result list from either
        // callback.
        final Object[] outcome = new Object[2];
        service.pushReservations(new PushReservationListener() {
            public void onPushDone(List<Pair<KeyzeeReservation, KeyzeeSyncStage>> result) { outcome[0] = "done"; outcome[1] = result; }
            public void onError(State state, List<Pair<KeyzeeReservation, KeyzeeSyncStage>> result) { outcome[0] = state; outcome[1] = result; }
        });
        TestSupport.waitFor("the push is answered", () -> outcome[0] != null);

        // An error is expected even though one key went through, because one key was refused.
        assertTrue("reported as " + outcome[0], outcome[0] instanceof State);
        assertEquals(404, ((State) outcome[0]).getErrorCode());
        // The result list still reports the booked reservation first, so the key that went through
        // is not lost behind the error.
        assertEquals(bookedId, ((List<Pair<KeyzeeReservation, KeyzeeSyncStage>>) outcome[1]).get(0).first.getId());
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * would not be found here.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Takes the outcome of one call; an error state fails the test. */
    private static class Answer implements AuthenticateListener, UserStationsListener {
        private Object value;

        /**
         * Waits until some callback has set a value; a State becomes an AssertionError carrying
         * its error code, and anything else is returned for the caller to cast.
         */
        Object await() {
            TestSupport.waitFor("an answer", () -> value != null);
            if (value instanceof State) {
                throw new AssertionError("state " + ((State) value).getErrorCode());
            }
            return value;
        }

        /**
         * Leaves the value untouched, so await keeps waiting for a callback that carries a real
         * outcome.
         */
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
        public void onAuthenticated(KeyzeeUser user, boolean outOfSync, boolean otherDeviceDetectedSince) {
            value = user;
        }

        @Override
        public void onSecretResponseRequest(State state, String question) {
            // A secret question during a token sign-in counts as failure: the State is stored and
            // await throws.
            value = state;
        }

        @Override
        public void onNeedToAcceptTc(State state, KeyzeeTermsAndConditions tc) {
            // Terms still to accept also end the wait as a failure, through the stored State.
            value = state;
        }

        @Override
        public void onStations(List<KeyzeeStation> stations) {
            value = stations;
        }
    }
}
