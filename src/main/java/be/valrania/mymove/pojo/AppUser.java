/*
 * A plain serializable bean with no logic. Unlike ServerUser, which holds locale and role as
 * strings, it keeps them as a Locale and a KeyzeeRole. The fixed serialVersionUID lets stored
 * copies be read back while the fields stay compatible.
 */
package be.valrania.mymove.pojo;

import be.valrania.mymove.sdk.enums.KeyzeeRole;

import java.io.Serializable;
import java.util.Locale;

/**
 * Last connected user as AppCache keeps it: credentials, logged flag and the account details copied
 * from the SDK user.
 */
public class AppUser implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it stays null until set.
	 */
	private Long		id;
	private String		login;
	private String		password;
	/**
	 * Defaults to false, so a newly built user counts as logged out until setLogged(true).
	 */
	private boolean		logged;
	private String		callCenterPhone;
	private Locale		locale;
	private KeyzeeRole	role;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isLogged()
	{
		return logged;
	}

	public void setLogged(boolean logged)
	{
		this.logged = logged;
	}

	public String getCallCenterPhone()
	{
		return callCenterPhone;
	}

	public void setCallCenterPhone(String callCenterPhone)
	{
		this.callCenterPhone = callCenterPhone;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	public KeyzeeRole getRole()
	{
		return role;
	}

	public void setRole(KeyzeeRole role)
	{
		this.role = role;
	}

}
