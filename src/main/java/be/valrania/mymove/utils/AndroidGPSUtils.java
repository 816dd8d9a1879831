/*
 * Single distance check between two geo points, built on Android's Location.distanceBetween.
 */
package be.valrania.mymove.utils;

import android.location.Location;

import be.valrania.mymove.sdk.service.pojo.KeyzeeGeoPoint;

public class AndroidGPSUtils {

	/**
	 * True when the two points are at most maxDistance metres apart (distance on the WGS84
	 * ellipsoid).
	 */
	public static boolean checkLocalisationGPS(KeyzeeGeoPoint reference, KeyzeeGeoPoint position, int maxDistance) {
		float[] results = new float[1];
		Location.distanceBetween(reference.getLatitude(), reference.getLongitude(), position.getLatitude(),
				position.getLongitude(), results);
		// results[0] holds the distance in metres. The test is inclusive, so a distance of 150.0
		// against a maxDistance of 150 passes.
		return results[0] <= maxDistance;
	}
}
