/*
 * Converts between Java strings and UTF-8 byte arrays, both one string at a time and as arrays of
 * strings, and also offers null-or-empty checks. Each public or package-level CORBA method fixes
 * the encoding to UTF-8 and delegates to a private helper that takes the charset name. A null
 * input array, a null string or an empty string becomes an empty array rather than null.
 */
package com.torvevia.ds.excel.internal;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public final class StringHelper
{
	public static final String CORBA_ENCODING = "UTF-8";
	/**
	 * Resolved once from the same name; the helpers here pass the name string instead, which is
	 * why they declare UnsupportedEncodingException.
	 */
	public static final Charset CORBA_CHARSET = Charset.forName(CORBA_ENCODING);
	
	private static byte[] copyToByteArray(String string, String charsetName) throws UnsupportedEncodingException
	{
		// Null and "" both yield a zero-length array, so the result is never null; a non-empty
		// string such as "é" encodes to two bytes.
		return isNeitherNullNorEmpty(string) ? string.getBytes(charsetName) : new byte[0];
	}	

	static byte[] toCorbaByteArray(String string) throws UnsupportedEncodingException
	{
		return copyToByteArray(string, CORBA_ENCODING);
	}
	
	public static String fromCorbaByteArray(byte[] bytes) throws UnsupportedEncodingException
	{
		// Decodes with UTF-8, the inverse of toCorbaByteArray for non-empty strings; a zero-length
		// array decodes to "".
		return new String(bytes, CORBA_ENCODING);
	}

	/**
	 * Copies an array of Strings.
	 * @param strings The String array to copy.
	 * @return if strings is null, returns as zero length String array
	 */	
	static String[] copy(String[] strings)
	{
		// A null array gives an empty array instead of null, as copyToStringArray does.
		if (strings == null)
		{
			return new String[0];
		}
		final int stringArrayLength = strings.length;
		final String[] copy = new String[stringArrayLength];
		for (int i=0; i<stringArrayLength; ++i)
		{
			// new String builds a distinct String object for each element, so the result shares no
			// element references with the input.
			copy[i] = new String(strings[i]);
		}
		return copy;
	}	

	private static String[] copyToStringArray(byte[][] bytes, String charsetName) throws UnsupportedEncodingException
	{
		if (bytes == null)
		{
			return new String[0];
		}
		final int bytesLength = bytes.length;
		final String[] strings = new String[bytesLength];
		for (int i=0; i<bytesLength; ++i)
		{
			// Each byte row is decoded on its own, so result index i matches input row i.
			strings[i] = new String(bytes[i], charsetName);
		}
		return strings;
	}
	
	static String[] fromCorbaArrayOfByteArrays(byte[][] bytes) throws UnsupportedEncodingException
	{
		return copyToStringArray(bytes, CORBA_ENCODING);
	}
	
	private static byte[][] copyToArrayOfByteArrays(String[] strings, String charsetName) throws UnsupportedEncodingException
	{
		if (strings == null)
		{
			return new byte[0][0];
		}
		final int stringArrayLength = strings.length;
		// Rows start empty and each one is replaced by its encoded bytes in the loop, so rows may
		// end up with different lengths.
		final byte[][] copy = new byte[stringArrayLength][0];
		for (int i=0; i<stringArrayLength; ++i)
		{
			copy[i] = strings[i].getBytes(charsetName);
		}
		return copy;		
	}
	
	static byte[][] toCorbaArrayOfByteArrays(String[] strings) throws UnsupportedEncodingException
	{
		return copyToArrayOfByteArrays(strings, CORBA_ENCODING);
	}
	
	public static boolean isNeitherNullNorEmpty(String string)
	{
		// True only for a non-null string with at least one character; " " counts as non-empty.
		return (string != null ? (string.length() != 0) : false);
	}

	public static boolean isNeitherNullNorEmpty(byte[] bytes)
	{
		return (bytes != null ? (bytes.length != 0) : false);
	}
	
	/**
	 * The private constructor keeps this all-static helper from being instantiated.
	 */
	private StringHelper()
	{
	}
}
