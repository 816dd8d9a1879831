/*
 * Gets either the module's position as a KeyzeeGeoPoint or the module error that prevented reading
 * it.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.pojo.KeyzeeGeoPoint;

/**
 * Position read from the module.
 */
public interface KeyLocationListener {

    void onLocationDone(KeyzeeGeoPoint point);

    void onError(StateModule state);
}
