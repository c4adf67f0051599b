/*
 * Integer codes classifying a data source object as measure, dimension or detail, with their
 * string names.
 */
package com.torvevia.ds.excel;

public class ObjectQualification {
    public static final int UNDEFINED=0;
    public static final int MEASURE=1;
    public static final int DIMENSION=2;
    public static final int DETAIL=3;

    public static final String UNDEFINED_STRING="UNDEFINED";
    public static final String MEASURE_STRING="MEASURE";
    public static final String DIMENSION_STRING="DIMENSION";
    public static final String DETAIL_STRING="DETAIL";

	public static String toString(int qualification)
	{
		String result=null;
		switch(qualification)
		{
		case UNDEFINED:
			result=UNDEFINED_STRING;
			break;
		case MEASURE:
			result=MEASURE_STRING;
			break;
		case DIMENSION:
			result=DIMENSION_STRING;
			break;
		case DETAIL:
			result=DETAIL_STRING;
			break;
		// Any code outside 0 to 3, such as -1 or 7, falls back to the UNDEFINED name, so the
		// result is never null.
		default:
			result=UNDEFINED_STRING;
		}
		return result;
	}
}
