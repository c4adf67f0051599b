// Stand-in for the host extension framework's ProfilingScope: times one call and traces its
// duration.
package com.torvevia.cdz_ext.lifecycle.profiling;

import com.sap.tracelog.TraceLog;

public class ProfilingScope
{
	private final String name;
	private final long start = System.currentTimeMillis();

	public ProfilingScope(String resourceName, String className, String methodName)
	{
		name = resourceName + " " + className + "." + methodName;
	}

	public void closeScope()
	{
		TraceLog.XS(name + " (" + (System.currentTimeMillis() - start) + " ms)");
	}
}
