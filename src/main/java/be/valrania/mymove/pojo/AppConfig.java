/*
 * Serializable holder of a single setting. The fixed serialVersionUID keeps stored copies readable
 * while the fields stay compatible.
 */
package be.valrania.mymove.pojo;

import java.io.Serializable;

/**
 * Application settings kept by AppCache.
 */
public class AppConfig implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Null until a user has been saved.
	 */
	private Long	lastUserIdConnected;

	public Long getLastUserIdConnected()
	{
		return lastUserIdConnected;
	}

	public void setLastUserIdConnected(Long lastUserIdConnected)
	{
		this.lastUserIdConnected = lastUserIdConnected;
	}

}
