// Stand-in for the host extension framework's ResourceDependency: a resource held for a client,
// named by its key and type.
package com.torvevia.cdz_ext.lifecycle;

public class ResourceDependency
{
	private final String key;

	public ResourceDependency(String key, String type)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}
}
