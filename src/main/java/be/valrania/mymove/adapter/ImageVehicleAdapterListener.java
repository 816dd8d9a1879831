/*
 * Callbacks that ImageVehicleAdapter fires when a card's info or calendar button is pressed.
 */
package be.valrania.mymove.adapter;

import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;

public interface ImageVehicleAdapterListener {
	void setOnVehicleInfo(KeyzeeAssignation assignation);
	void setOnVehicleCalendar(KeyzeeAssignation assignation);
}
