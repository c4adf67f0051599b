// Stand-in for the repository proxy's SessionInfo: an open repository session.
package com.bo.repo_proxy.serialization;

public class SessionInfo
{
	private final String logonToken;

	public SessionInfo(String logonToken)
	{
		this.logonToken = logonToken;
	}

	public String logonToken()
	{
		return logonToken;
	}
}
