package com.torvevia.ds.excel.poi;

import org.apache.poi.ss.util.CellReference;

/**
 * This class is used to wrap the CellReference class.
 */
public class WCellReferenceHelper
{
    /**
     * Zero-based. For example, "B3" gives column 1 and getRow gives row 2.
     */
    public static int getColumn(String cellRef)
    {
        return new CellReference(cellRef).getCol();
    }
    
    public static int getRow(String cellRef)
    {
        return new CellReference(cellRef).getRow();
    }
}
