/*
 * One callback that takes the picked assignation, so the listener can apply the new choice.
 */
package be.valrania.mymove.listener;

import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;

/**
 * Receives the alternative the user picked in DialogBookingAnotherChoice.
 */
public interface OnMadeAnotherChoice
{
	void changed(KeyzeeAssignation assignation);
}
