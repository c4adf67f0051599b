// Stand-in for the host's tracing library (com.sap.tracelog): hands each trace on to java.util.logging.
package com.sap.tracelog;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class TraceLog
{
	private static final Logger LOGGER = Logger.getLogger("com.torvevia.ds.excel");

	private TraceLog()
	{
	}

	/** Main-path trace. */
	public static void M(String message)
	{
		LOGGER.log(Level.FINE, message);
	}

	/** Extra-detailed trace. */
	public static void XS(String message)
	{
		LOGGER.log(Level.FINEST, message);
	}

	public static void Warning(String message)
	{
		LOGGER.log(Level.WARNING, message);
	}

	public static void Error(String message)
	{
		LOGGER.log(Level.SEVERE, message);
	}

	public static void Error(Throwable e, String message)
	{
		LOGGER.log(Level.SEVERE, message, e);
	}
}
