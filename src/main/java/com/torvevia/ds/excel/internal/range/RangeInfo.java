package com.torvevia.ds.excel.internal.range;

import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.poi.AbstractSheet;

/*
 * Range information of a named range
 */
public class RangeInfo
{	
    /**
     * Pair 1 is the top-left corner and pair 2 the bottom-right, as InternalRange reads them.
     */
    private int _colIndex1 	= 0;
    private int _rowIndex1 	= 0;
    private int _colIndex2 	= 0;
    private int _rowIndex2 	= 0;

    public RangeInfo(int colIndex1, int rowIndex1, int colIndex2, int rowIndex2)
    {
        _colIndex1 	= colIndex1;
        _rowIndex1 	= rowIndex1;
        _colIndex2 	= colIndex2;
        _rowIndex2 	= rowIndex2;
    }
    
	public int getColIndex1()
	{
		return _colIndex1;
	}

	public int getRowIndex1()
	{
		return _rowIndex1;
	}

	public int getColIndex2()
	{
		return _colIndex2;
	}

	public void setColIndex2(int colIndex2)
	{
		_colIndex2 = colIndex2;
	}

	public int getRowIndex2()
	{
		return _rowIndex2;
	}

	public void setRowIndex2(int rowIndex2)
	{
		_rowIndex2 = rowIndex2;
	}
	
	
	/**
	 * A negative end index means empty without touching the sheet, so sheet may then be null.
	 * Ranges of several cells are never reported empty. A single cell is empty when its contents
	 * are null or whitespace only.
	 */
	public static boolean isEmpty(AbstractSheet sheet, int colIndex1, int rowIndex1, int colIndex2, int rowIndex2)
	{
		if (colIndex2 < 0 || rowIndex2 < 0)
		  return true;
		else
		{
		  /* only a single-cell range is checked for emptiness of its content */ 
		  if (colIndex1 == colIndex2 && rowIndex1 == rowIndex2)
		  {
            String s = sheet.getCell(colIndex1, rowIndex1).getContents();
            return (s == null || s.trim().length() == 0);
          }
		  return false;
        }
	}
	
	
    /**
     * Print range information
     * <BR>No special excel info
     */
    public String toString() 
    {
    	// Example: columns 0..3 and rows 1..5 print as "[0,1][3,5]".
    	return "["+_colIndex1+","+_rowIndex1+"]" + "[" + _colIndex2+"," +_rowIndex2 +"]";
    }
	
	
    /**
     * does the excel range object point to the same cell ?
     * <BR>No special excel info
     */
    public boolean equals(Object o) 
    {
    	if (!(o instanceof RangeInfo))
    		return false;
    	
    	RangeInfo obj = (RangeInfo) o;
    	// All four indexes must match. The class does not matter, so a subclass instance can equal
    	// a RangeInfo.
    	return obj._colIndex1 == this._colIndex1 
    		&& obj._colIndex2 == this._colIndex2
    		&& obj._rowIndex1 == this._rowIndex1
    		&& obj._rowIndex2 == this._rowIndex2;
    }

    /**
     * Built from the four indexes that equals compares, so equal ranges hash alike.
     */
    public int hashCode() 
    {
    	return ((_colIndex1 * 31 + _rowIndex1) * 31 + _colIndex2) * 31 + _rowIndex2;
    }
    
    /**
     * Creates a corresponding excel RangeInfo, failing if the range is empty
     */
    public static RangeInfo createRangeInfo(AbstractSheet sheet, int colIndex1, int rowIndex1, int colIndex2, int rowIndex2) 
    	throws Exception 
    {
    	// The ExcelDataSourceException is thrown whenever isEmpty reports true.
    	RangeInfo nc = new RangeInfo(colIndex1, rowIndex1, colIndex2, rowIndex2);
		if( isEmpty(sheet, colIndex1, rowIndex1, colIndex2, rowIndex2) )
    		throw new ExcelDataSourceException("unable to compute the column definitions and data sampling", 
    										ErrorCodes.MAJOR_GET_STRUCTURE_ERROR, ErrorCodes.MINOR_COLUMN_SAMPLING_ERROR);
        return nc;
    }
}
