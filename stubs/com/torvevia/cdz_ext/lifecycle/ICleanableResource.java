// Stand-in for the host extension framework's ICleanableResource: a resource whose client
// contexts the host's lifecycle manager cleans up when the client goes away.
package com.torvevia.cdz_ext.lifecycle;

public interface ICleanableResource
{
	String getResourceName();

	/**
	 * @param action 1 for clean-up, 2 for swap
	 * @return the timeout of that action in milliseconds
	 */
	int getTimeout(int action);

	boolean isActionSupported(int action);

	void onCleanup(ResourceContext context) throws Exception;
}
