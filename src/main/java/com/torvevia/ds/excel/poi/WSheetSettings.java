package com.torvevia.ds.excel.poi;

import org.apache.poi.ss.util.AreaReference;

public class WSheetSettings
{
    String printArea;
    WWorkbook wbRef = null;

    public WSheetSettings(String printArea, WWorkbook wbRef)
    {
        this.printArea = printArea;
        this.wbRef = wbRef;
    }

    /**
     * printArea is the reference the workbook gives for the sheet's print area, such as
     * "Sales!$A$1:$C$9", or null. Returns its first contiguous area, or null when there is none.
     */
    public WRange getPrintArea()
    {
        WRange range = null;
        if (printArea == null)
        {
            return range;
        }
        AreaReference[] arefs = AreaReference.generateContiguous(printArea);
        if (arefs.length > 0)
        {
            range = new WRange(this.wbRef);
            range.setRange(arefs[0]);
        }
        return range;
    }
}
