// Stand-in for the repository proxy's RepoAccessException: a failed repository call.
package com.bo.repo_proxy;

public class RepoAccessException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RepoAccessException(String message)
	{
		super(message);
	}
}
