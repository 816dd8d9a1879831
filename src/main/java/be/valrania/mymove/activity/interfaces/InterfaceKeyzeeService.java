/*
 * Lets an activity receive the service and then start its setup.
 */
package be.valrania.mymove.activity.interfaces;

import be.valrania.mymove.sdk.service.ServiceKeyzee;

public interface InterfaceKeyzeeService
{
	public void setService(ServiceKeyzee service);
	
	public void init();
}
