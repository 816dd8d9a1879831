package be.valrania.mymove.listener;

import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;

/**
 * Receives the outcome of a station dialog, either a chosen station or a cancel.
 */
public interface OnStationDialogDismissed
{

	/**
	 * Calls when user change the station in dialog.
	 * 
	 * @param station
	 */
	void onValidate(KeyzeeStation station);

	/**
	 * Call when user cancel the dialog.
	 */
	void onCancel();

}
