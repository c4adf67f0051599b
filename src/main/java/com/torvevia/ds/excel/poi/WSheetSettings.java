package com.torvevia.ds.excel.poi;

import org.apache.poi.ss.usermodel.Name;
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
     * Looks up printArea as a workbook name and returns the first contiguous area it refers to.
     * Returns null when there is none.
     */
    public WRange getPrintArea()
    {
        int idx = this.wbRef.getWorkbook().getNameIndex(printArea);
        Name aNamedCell = this.wbRef.getWorkbook().getNameAt(idx);
        WRange range = null;
        // call methods on aNamedCell
        AreaReference[] arefs = AreaReference.generateContiguous(aNamedCell.getRefersToFormula());
        if (arefs.length > 0)
        {
            range = new WRange(this.wbRef);
            range.setRange(arefs[0]);
        }
        return range;
    }
}
