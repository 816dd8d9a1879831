/*
 * Clears the SdkParameter static fields as a new process would, binds and loads the service
 * through TestSupport, and waits until it is bound. It then checks that SdkParameter.appUuid was
 * saved in preferences whose file name and key are the SHA-512 file name built from apiKey, ENV
 * and "_PREF_APP_UUID".
 */
package be.valrania.mymove.sdk.service.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.valrania.mymove.TestSupport;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.sdk.utils.SecurityUtils;

/**
 * The SDK parameters set when the app binds the SDK service.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkParameterTest {

    @Test
    public void theAppIdIsKeptUnderItsEnvironment() {
        // As in a new process: no id read and no preference name set yet.
        SdkParameter.appUuid = null;
        SdkParameter.PREF_APP_UUID = null;
        SdkParameter.PREF_DEV_UUID = null;
        KeyzeeApplication app = TestSupport.bindService();
        app.loadService(null);
        TestSupport.waitFor("the service is bound", () -> app.getService() != null);

        // apiKey is read only after binding, and the same hashed string serves as both the
        // preference file name and the key.
        String key = SecurityUtils.computeFileNameSHA512(SdkParameter.apiKey + KeyzeeApplication.ENV + "_PREF_APP_UUID");
        assertEquals(SdkParameter.appUuid, app.getSharedPreferences(key, 0).getString(key, null));
    }
}
