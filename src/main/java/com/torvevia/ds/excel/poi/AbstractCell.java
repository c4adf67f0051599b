/*
 * Base for one spreadsheet cell. It keeps the row and column index it was built with and leaves
 * value, format, visibility and validity to subclasses, which may report their own indexes
 * instead. getType answers UNDEFINED unless a subclass overrides it.
 */
package com.torvevia.ds.excel.poi;

import java.util.Date;

public abstract class AbstractCell
{
    private int colIndex;
    private int rowIndex;


    public AbstractCell(int rowIndex, int colIndex)
    {
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
    }

    public abstract String getContents();

    public abstract String getCellFormat();

    public abstract boolean isHidden();

    public abstract boolean isValid();

    public abstract boolean getBooleanCellValue();

    public abstract Date getDateCellValue();

    public abstract Double getNumericCellValue();

    public abstract String getStringValue();

    public int getRow()
    {
        return this.rowIndex;
    }

    public void setRow(int rowIndex)
    {
        this.rowIndex = rowIndex;
    }

    public int getColumn()
    {
        return this.colIndex;
    }

    public void setColumn(int colIndex)
    {
        this.colIndex = colIndex;
    }

    public WCellType getType()
    {
        return WCellType.UNDEFINED;
    }

}
