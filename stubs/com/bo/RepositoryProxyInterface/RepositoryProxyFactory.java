// Stand-in for the repository proxy's RepositoryProxyFactory: hands out the repository proxy, here
// the local folder replacement.
package com.bo.RepositoryProxyInterface;

public final class RepositoryProxyFactory
{
	private static final RepositoryProxyFactory FACTORY = new RepositoryProxyFactory();

	private final RepositoryProxyInterface proxy = new FolderRepositoryProxy();

	private RepositoryProxyFactory()
	{
	}

	public static RepositoryProxyFactory getFactory()
	{
		return FACTORY;
	}

	public RepositoryProxyInterface getRepoProxyInterface()
	{
		return proxy;
	}
}
