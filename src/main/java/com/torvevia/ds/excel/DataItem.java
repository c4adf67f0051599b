/*
 * Holds one cell's text, format string and ObjectTypes code, all fixed at construction.
 */
package com.torvevia.ds.excel;

public class DataItem
{
	public DataItem(String value, String format, int type) {
		_value=value;
		_type=type;
		_format=format;
	}

	public String getValue() {
		return _value;
	}

	public int getType() {
		return _type;
	}

	public String getFormat() {
		return _format;
	}

	/**
	 * The constructor always overwrites these defaults.
	 */
	private String _value="";
	private int _type=ObjectTypes.STRING;
	private String _format="";
}
