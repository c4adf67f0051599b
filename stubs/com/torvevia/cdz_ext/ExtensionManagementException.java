// Stand-in for the host extension framework's ExtensionManagementException: an exception with a
// major and a minor error code.
package com.torvevia.cdz_ext;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExtensionManagementException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int majorCode;
	private final int minorCode;

	public ExtensionManagementException(String message, int majorCode, int minorCode)
	{
		super(message);
		this.majorCode = majorCode;
		this.minorCode = minorCode;
	}

	public ExtensionManagementException(Throwable source, String message, int minorCode, int majorCode)
	{
		super(message, source);
		this.majorCode = majorCode;
		this.minorCode = minorCode;
	}

	public int getMajorCode()
	{
		return majorCode;
	}

	public int getMinorCode()
	{
		return minorCode;
	}

	public String getStackTraceAsString()
	{
		return getStackTraceAsString(this);
	}

	public static String getStackTraceAsString(Throwable e)
	{
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
