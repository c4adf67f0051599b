/*
 * Numeric error codes, split into a major code naming the failing operation and a minor code
 * naming the cause; the two ranges overlap, so a number only has meaning together with its kind.
 */
package com.torvevia.ds.excel;

public class ErrorCodes {
	/**
	 * Major codes, one per operation: info, structure, data iteration and session handling.
	 */
	public static final int MAJOR_GET_INFO_ERROR=1;
	public static final int MAJOR_GET_STRUCTURE_ERROR=2;
	public static final int MAJOR_DATA_ITERATOR_ERROR=3;
	public static final int MAJOR_SESSION_ERROR=4;

	/**
	 * Minor codes start at 0 for a generic cause, while major codes start at 1.
	 */
	public static final int MINOR_GENERIC=0;
	public static final int MINOR_FILE_MISSING=1;
	public static final int MINOR_INVALID_FILE_PATH=2;
	public static final int MINOR_SECURED_WORKBOOK=3;
	public static final int MINOR_UNAVAILABLE_WORKBOOK=4;
	public static final int MINOR_INVALID_NAMED_RANGES=5;
	public static final int MINOR_NO_AVAILABLE_WORKSHEETS=6;
	public static final int MINOR_INVALID_WORKSHEETS=7;
	public static final int MINOR_INVALID_DATA_SOURCE_INFO=8;
	public static final int MINOR_INVALID_SELECTED_WORKSHEET_NAME=9;
	public static final int MINOR_COLUMN_SAMPLING_ERROR=10;
	public static final int MINOR_ITERATOR_INIT_ERROR=11;
	public static final int MINOR_GET_CHUNK_ERROR=12;
	public static final int MINOR_DISCONTINUOUS_CELL_RANGE=13;
	public static final int MINOR_FREEHAND_RANGE_SHEET_MISMATCH=14;
	public static final int MINOR_SESSIONID_INVALID=15;
}
