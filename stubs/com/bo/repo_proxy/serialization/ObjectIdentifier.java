// Stand-in for the repository proxy's ObjectIdentifier: names a repository object by its cuid.
package com.bo.repo_proxy.serialization;

public class ObjectIdentifier
{
	private final String cuid;

	public ObjectIdentifier(String cuid)
	{
		this.cuid = cuid;
	}

	public String getCuid()
	{
		return cuid;
	}
}
