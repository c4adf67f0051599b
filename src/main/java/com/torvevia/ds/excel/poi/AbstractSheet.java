/*
 * Base for one sheet: it holds the sheet name, a hidden flag and the owning workbook, while
 * subclasses supply cell access, row and column counts and data loading. Column views pass the
 * sheet and column index to WCellView, which calls isColumnHidden only when asked. The hidden flag
 * is whatever setHidden last stored, and false until then.
 */
package com.torvevia.ds.excel.poi;

import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.internal.range.RangeInfo;

public abstract class AbstractSheet
{
    private String sheetName = null;
    private boolean isHidden;
    private WWorkbook wbRef = null;

    public AbstractSheet( String sheetName, WWorkbook wbRef )
    {
        this.sheetName = sheetName;
        this.wbRef = wbRef;
    }

    /**
     * Arguments come column first, then row.
     */
    public abstract AbstractCell getCell( int col, int row );

    public abstract int getColumns();

    public abstract int getColumns( int i );

    public abstract int getRows();

    public abstract int getFirstRow();


    public abstract boolean isColumnHidden( int colIndex );

    public abstract void cleanUp();


    public WCellView getColumnView( int i )
    {
        return new WCellView( this, i );
    }

    /**
     * Row views carry no sheet, so their isHidden returns false whatever the row.
     */
    public WCellView getRowView( int i )
    {
        return new WCellView();
    }

    public WWorkbook getExcelWorkbook()
    {
        return this.wbRef;
    }

    public String getName()
    {
        return this.sheetName;
    }

    public boolean isHidden()
    {
        return this.isHidden;
    }

    public boolean isProtected()
    {
        return false;
    }

    public void setHidden( boolean isHidden )
    {
        this.isHidden = isHidden;
    }

    public void setExcelWorkbook( WWorkbook wbRef )
    {
        this.wbRef = wbRef;
    }

    /**
     * @throws ExcelDataSourceException
     */
    public abstract void fillData( RangeInfo rangeInfo, int chunkSize, int rowCount, boolean firstRowAsNames, boolean useRangeInfo ) throws ExcelDataSourceException;


    /**
     * 
     * @return - true if the data has been filled for the returned rows
     *         false otherwise
     */
    public abstract boolean isFilled();

}
