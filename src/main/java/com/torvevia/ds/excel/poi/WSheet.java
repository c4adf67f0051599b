/*
 * Wraps the POI sheet found by name in the given workbook and answers cell, row, column, hidden
 * and protection queries from it. Cells are handed out as WCell objects, and formula cells share
 * one FormulaEvaluator that the sheet creates on first need. Data is read straight from the loaded
 * workbook, so fillData does nothing and isFilled always returns true. The print area is only
 * stored, then passed on through getSettings.
 */
package com.torvevia.ds.excel.poi;

import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.internal.range.RangeInfo;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class WSheet extends AbstractSheet
{

    private Sheet sheet = null;
    private String printArea;
    /**
     * Shared by every formula cell this sheet wraps, so the evaluator is built at most once per
     * sheet.
     */
    private FormulaEvaluator formulaEvaluator = null;


    /**
     * @param sheetName
     * @param wb
     */
    public WSheet(String sheetName, WWorkbook wb)
    {
        super(sheetName, wb);
        // With a null workbook, or a name the workbook lacks, the wrapped sheet stays null and the
        // methods that read it cannot work.
        if (wb != null)
        {
            this.sheet = wb.getWorkbook().getSheet(sheetName);
        }
    }

    /**
     * @see com.torvevia.ds.excel.poi.AbstractSheet#getCell(int, int)
     */
    public AbstractCell getCell(int col, int row)
    {
        // get row
        Row r = sheet.getRow(row);
        // A missing row or cell is still wrapped, giving a WCell whose isValid is false and whose
        // contents are empty.
        Cell c = null;
        if (r != null)
        {
            // get column
            c = r.getCell(col);
        }
        return this.getWCell(c);
    }

    /**
     * @see com.torvevia.ds.excel.poi.AbstractSheet#isColumnHidden(int)
     */
    public boolean isColumnHidden(int colIndex)
    {
        return sheet.isColumnHidden(colIndex);
    }


    /**
     * @see com.torvevia.ds.excel.poi.AbstractSheet#getRows()
     */
    public int getRows()
    {
        // getLastRowNum is zero-based, so a last row index of 9 gives 10 rows; leading empty rows
        // are counted too.
        return sheet.getLastRowNum() + 1;
    }

    /**
     * @see com.torvevia.ds.excel.poi.AbstractSheet#getFirstRow()
     */
    public int getFirstRow()
    {
        // One-based position of the first row: a first row index of 0 gives 1.
        return sheet.getFirstRowNum() + 1;
    }

    /**
     * @see com.torvevia.ds.excel.poi.AbstractSheet#getColumns(int)
     */
    public int getColumns(int rowIndex)
    {
        int nCols = 0;

        if (sheet.getPhysicalNumberOfRows() > 0)
        {
            Row r = sheet.getRow(rowIndex);
            if (r != null)
            {
                // getLastCellNum is the last cell index plus one, so cells up to column D (index
                // 3) give 4, and a row without cells gives -1.
                nCols = r.getLastCellNum();
            }
        }
        return nCols;
    }

    /**
     * @see com.torvevia.ds.excel.poi.AbstractSheet#getColumns()
     */
    public int getColumns()
    {
        int nCols = 0;
        int n = sheet.getPhysicalNumberOfRows();
        Row r;
        if (n > 0)
        {
            int rIndex = sheet.getLastRowNum();
            int ncol = 0;
            // Every row index from first to last is visited and the widest row wins. Absent rows
            // are skipped, and a row reporting -1 never replaces the starting 0.
            for (int i = sheet.getFirstRowNum(); i <= rIndex; i++)
            {
                r = sheet.getRow(i);
                if (r != null)
                {
                    ncol = r.getLastCellNum();
                    if (nCols < ncol)
                    {
                        nCols = ncol;
                    }
                }
            }
        }
        return nCols;
    }

    public WSheetSettings getSettings()
    {
        // A new settings object is built on each call from the stored print area and the workbook.
        return new WSheetSettings(this.printArea, this.getExcelWorkbook());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.ds.excel.poi.AbstractSheet#isProtected()
     */
    public boolean isProtected()
    {
        return this.sheet.getProtect();
    }

    /**
     * 
     * @param printArea
     */
    public void setPrintArea(String printArea)
    {
        this.printArea = printArea;

    }

    /**
     * 
     * @param c
     * @return a <code>WCell</code> wrapping the cell; formula cells get the
     *         sheet's formula evaluator
     */
    public WCell getWCell(Cell c)
    {

        WCell cell = new WCell(c);
        // Only formula cells receive the evaluator; other cells read their stored values and never
        // need one.
        if ((c != null) && (c.getCellType() == Cell.CELL_TYPE_FORMULA))
        {
            if (this.formulaEvaluator == null)
            {
                // Created from the workbook's creation helper when the first formula cell is
                // wrapped, which needs the workbook given at construction.
                this.formulaEvaluator = this.getExcelWorkbook().getWorkbook().getCreationHelper().createFormulaEvaluator();
            }
            cell.setFormulaEvaluator(this.formulaEvaluator);
        }

        return cell;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.ds.excel.poi.AbstractSheet#cleanUp()
     */
    public void cleanUp()
    {
        // Nothing to clean
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.ds.excel.poi.AbstractSheet#fillData(RangeInfo,
     * int, int, boolean, boolean)
     */
    public void fillData(RangeInfo rangeInfo, int chunkSize, int rowCount, boolean firstRowAsNames, boolean useRangeInfo) throws ExcelDataSourceException
    {
        // Nothing to do.
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.ds.excel.poi.AbstractSheet#isFilled()
     */
    public boolean isFilled()
    {
        return true;
    }
}
