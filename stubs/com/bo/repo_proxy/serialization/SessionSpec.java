// Stand-in for the repository proxy's SessionSpec: the logon token and mode of a repository
// session to open.
package com.bo.repo_proxy.serialization;

public class SessionSpec
{
	private String serializedSessionToken;

	public void serializedSessionToken(String token)
	{
		serializedSessionToken = token;
	}

	public String serializedSessionToken()
	{
		return serializedSessionToken;
	}

	/**
	 * The folder repository opens every session alike, whatever its mode.
	 */
	public void sessionMode(int mode)
	{
	}
}
