/*
 * Maps the workbook wrapper's cell types to integer type codes, folding each formula variant into
 * its plain result type.
 */
package com.torvevia.ds.excel;

import com.torvevia.ds.excel.poi.WCellType;

public class ObjectTypes {
	public static final int UNDEFINED=0;
	public static final int STRING=1;
	public static final int NUMBER=2;
	public static final int DATE=3;
	public static final int BOOLEAN=4;
	
	private ObjectTypes() {
	}
	
	public static int convert(WCellType poiCellType) {
		// A null cell type, and any type not listed below, becomes STRING.
		if (poiCellType==null)
			return STRING;
		if (poiCellType==WCellType.NUMBER || poiCellType==WCellType.NUMBER_FORMULA)
			return NUMBER;
		if (poiCellType==WCellType.BOOLEAN || poiCellType==WCellType.BOOLEAN_FORMULA)
			return BOOLEAN;
		if (poiCellType==WCellType.DATE || poiCellType==WCellType.DATE_FORMULA)
			return DATE;
		return STRING;
	}
}
