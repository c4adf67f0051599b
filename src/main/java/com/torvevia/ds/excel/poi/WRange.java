/*
 * Range backed by an AreaReference within a workbook. setRange must be called before the other
 * methods, which read the stored reference, and it also records the first cell's sheet name.
 */
package com.torvevia.ds.excel.poi;

import com.torvevia.ds.excel.internal.range.BasicRange;

import org.apache.poi.ss.util.AreaReference;

public class WRange extends BasicRange
{

    AreaReference range = null;
    WWorkbook wb = null;

    public WRange(WWorkbook theWb)
    {
        super(null);
        this.wb = theWb;
    }

    /**
     * @param theRange
     */
    public void setRange(AreaReference theRange)
    {
        this.range = theRange;
        super.setSheetName(range.getFirstCell().getSheetName());
    }

    public int getFirstSheetIndex()
    {
        // Sheet indexes come from looking up the first and last cells' sheet names in the wrapped
        // workbook.
        return wb.getWorkbook().getSheetIndex(this.range.getFirstCell().getSheetName());
    }

    public int getLastSheetIndex()
    {
        return wb.getWorkbook().getSheetIndex(this.range.getLastCell().getSheetName());
    }

    @Override
    public String getTopLeft()
    {
        // For "Sales!$A$1:$C$9" this gives "Sales!$A$1", and getBottomRight gives "Sales!$C$9".
        return this.range.getFirstCell().formatAsString();
    }


    @Override
    public String getBottomRight()
    {
        return this.range.getLastCell().formatAsString();
    }
}
