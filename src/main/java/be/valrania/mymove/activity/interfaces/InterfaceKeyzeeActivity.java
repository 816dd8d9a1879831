/*
 * Contract for activities that hold the Keyzee service, declare their setup steps and react to an
 * access-denied State.
 */
package be.valrania.mymove.activity.interfaces;

import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.ServiceKeyzee;

public interface InterfaceKeyzeeActivity
{

	public ServiceKeyzee getService();
	
	public void initView();

	public void initWidget();

	public void initListener();

	public void initValue();
	
	public void initDynamiqueContent();

	public boolean accessDeniedState(State state);
		
}
