/*
 * Exception for Excel data source failures, carrying a message with major and minor codes from
 * ErrorCodes, optionally wrapping a cause.
 */
package com.torvevia.ds.excel;

import com.torvevia.cdz_ext.ExtensionManagementException;

public class ExcelDataSourceException extends ExtensionManagementException {
	private static final long serialVersionUID = 1L;
	
	public ExcelDataSourceException(String message, int majorCode, int minorCode) {
		super(message, majorCode, minorCode);
	}

	public ExcelDataSourceException(Throwable source, String message, int majorCode, int minorCode) {
		super(source, message, minorCode, majorCode);
	}
}
