// Stand-in for the host extension framework's ISwapableResource: a resource the host's lifecycle
// manager may ask to swap out an idle client context.
package com.torvevia.cdz_ext.lifecycle;

public interface ISwapableResource
{
	void onSwapResource(ResourceContext context) throws Exception;
}
