/*
 * Checks that AndroidGPSUtils.checkLocalisationGPS accepts a car within the given radius of a
 * station and refuses it beyond, moving the car east only.
 */
package be.valrania.mymove.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.valrania.mymove.sdk.service.pojo.KeyzeeGeoPoint;

@RunWith(RobolectricTestRunner.class)
public class AndroidGPSUtilsTest {

    private static final KeyzeeGeoPoint STATION = new KeyzeeGeoPoint(50.8467, 4.3525);

    @Test
    public void carAboutAHundredMetresEastIsWithinOneHundredTwentyButNotEighty() {
        // 0.0014 degree of longitude at 50.85 N is about 98 m (about 155 m if latitude and
        // longitude were swapped).
        KeyzeeGeoPoint car = new KeyzeeGeoPoint(50.8467, 4.3539);

        // If latitude and longitude were swapped, the car would be about 155 m away, so this
        // assertion would fail rather than the one at 80.
        assertTrue(AndroidGPSUtils.checkLocalisationGPS(STATION, car, 120));
        assertFalse(AndroidGPSUtils.checkLocalisationGPS(STATION, car, 80));
    }
}
