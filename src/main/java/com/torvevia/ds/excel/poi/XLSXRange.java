/*
 * Holds one named range whose first and last cell references may each start with a sheet name
 * before "!", and turns those sheet names into sheet indexes through the owning workbook. When the
 * last reference has no sheet prefix, the range is taken to end on the first reference's sheet.
 */
package com.torvevia.ds.excel.poi;

public class XLSXRange extends WRange 
{
	public static String  RANGEZONE_SEP1 = ";";
	public static String  RANGEZONE_SEP2 = ",";
	public static String  SHEETNAME_SEP = "!";
	public static String  INTERRANGE_SEP = ":";
	public static String  CELL_SEP = "$";
	
	private String name;
	private String firstCell;
	private String lastCell;
	
	public XLSXRange(XLSXWorkbook wb)
	{
		super(wb);
	}
	
	public XLSXRange(XLSXWorkbook wb, String name, String topRange, String bottomRange)
	{
		super(wb);
		
		this.name = name;
		this.firstCell 	 = topRange;
		this.lastCell	 = bottomRange;
	}
	
	public int getFirstSheetIndex()
	{
		// The sheet name is the text before the first "!" in the top-left reference.
		return getXLSXWorkbook().getSheetIndex(this.getFirstSheetName());
	}
	
	public int getLastSheetIndex()
	{
		String lastShtName = this.getLastSheetName();
		if(lastShtName != null) {
			return getXLSXWorkbook().getSheetIndex(lastShtName);
		} else {
	    	// Without a bottom-right reference there is no last sheet, so -1 is returned.
	    	return -1;
	    }
	}
	
	public String getTopLeft()
	{
		return firstCell;
	}

	public String getBottomRight()
	{
		return lastCell;
	}

	public String getName()
	{
		return name;
	}
	
	private XLSXWorkbook getXLSXWorkbook() {
		return (XLSXWorkbook)wb;
	}
	
	private String getFirstSheetName() {
	    int sheetNameIndex = firstCell.indexOf(SHEETNAME_SEP);
	    return firstCell.substring(0, sheetNameIndex);
	  }
	
	private String getLastSheetName() {
	    if(this.lastCell != null) {
	      int sheetNameIndex = this.lastCell.indexOf(SHEETNAME_SEP);
	      // A separator at position 0 gives no sheet name and falls back like a missing one. For
	      // example, last "$C$5" with first "Data!$A$1" gives "Data".
	      if(sheetNameIndex > 0) {
	    	  return this.lastCell.substring(0, sheetNameIndex);
	      } else {
	    	  return this.getFirstSheetName();
	      }
	    } else {
	    	return null;
	    }
	  }
}
