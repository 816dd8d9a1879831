package be.valrania.mymove.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.valrania.mymove.TestSupport;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.AuthenticateListener;
import be.valrania.mymove.sdk.service.listener.UserStationsListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeTermsAndConditions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;

/**
 * The SDK calls no screen makes: signing in with a token, and the user's stations.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceKeyzeeTest {

    private ServiceKeyzee service;

    @Before
    public void signIn() throws Exception {
        TestSupport.freshBackend();
        TestSupport.bindService();
        service = TestSupport.logIn("anna.peeters@example.org", "Anna-2024").getService();
        assertTrue(service.isAuthenticated());
    }

    @Test
    public void aTokenSignsTheUserInAgain() {
        String token = service.getToken().getValue();
        service.endUserSession();

        Answer answer = new Answer();
        service.authenticateToken(token, answer);

        assertEquals("anna.peeters@example.org", ((KeyzeeUser) answer.await()).getLogin());
        assertTrue(service.isAuthenticated());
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
        assertEquals(2, names.size());
        assertTrue(names.contains("Central Station"));
        assertTrue(names.contains("South Park"));
    }

    /** Takes the outcome of one call; an error state fails the test. */
    private static class Answer implements AuthenticateListener, UserStationsListener {
        private Object value;

        Object await() {
            TestSupport.waitFor("an answer", () -> value != null);
            if (value instanceof State) {
                throw new AssertionError("state " + ((State) value).getErrorCode());
            }
            return value;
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
        public void onAuthenticated(KeyzeeUser user, boolean outOfSync, boolean otherDeviceDetectedSince) {
            value = user;
        }

        @Override
        public void onSecretResponseRequest(State state, String question) {
            value = state;
        }

        @Override
        public void onNeedToAcceptTc(State state, KeyzeeTermsAndConditions tc) {
            value = state;
        }

        @Override
        public void onStations(List<KeyzeeStation> stations) {
            value = stations;
        }
    }
}
