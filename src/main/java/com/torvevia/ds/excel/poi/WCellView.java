/*
 * Tells whether a sheet column is hidden by asking the sheet it was built with. A view without a
 * sheet, as built for rows, always answers false.
 */
package com.torvevia.ds.excel.poi;

public class WCellView
{
    private AbstractSheet sheet = null;
    private int colIndex = 0;
    
    public WCellView()
    {
        
    }
    
    public WCellView(AbstractSheet theSheet, int theColIndex )
    {
        this.sheet = theSheet;
        this.colIndex = theColIndex; 
    }
    public boolean isHidden()
    {
        if (this.sheet != null)
        {
            try
            {
                // Any exception from the sheet lookup counts as not hidden.
                return sheet.isColumnHidden(this.colIndex);
            }
            catch ( Exception e )
            {
                return false;
            }
            
        }
        return false;
    }
}
