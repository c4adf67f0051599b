// Stand-in for the host extension framework's LifeCycleManager: an in-memory registry of each
// client context's dependency keys. Watching the clients is the host's part: it reports a client
// gone by calling the resource's onCleanup.
package com.torvevia.cdz_ext.lifecycle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class LifeCycleManager
{
	private static final LifeCycleManager INSTANCE = new LifeCycleManager();

	private final Map<ResourceContext, Set<String>> dependencies = new HashMap<ResourceContext, Set<String>>();

	private LifeCycleManager()
	{
	}

	public static LifeCycleManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The host monitors its clients itself; there is nothing to start here.
	 */
	public void startMonitoring()
	{
	}

	public synchronized void registerResourceContext(ICleanableResource resource, ResourceContext context)
	{
		if (!dependencies.containsKey(context))
			dependencies.put(context, new HashSet<String>());
	}

	public synchronized void addResourceDependency(ICleanableResource resource, ResourceContext context,
			ResourceDependency dependency)
	{
		registerResourceContext(resource, context);
		dependencies.get(context).add(dependency.getKey());
	}

	public synchronized void removeResourceDependency(ICleanableResource resource, ResourceContext context,
			String key)
	{
		Set<String> keys = dependencies.get(context);
		if (keys != null)
			keys.remove(key);
	}
}
