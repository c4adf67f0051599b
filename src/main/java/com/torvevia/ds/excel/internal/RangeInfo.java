/*
 * Holds the column and row indexes of the two corners of a sheet range, first corner and second
 * corner. The five-argument constructor stores all four indexes and then checks them against the
 * given sheet with isEmpty. When the range is empty it throws an ExcelDataSourceException carrying
 * the structure and column-sampling error codes. RangeParser.InternalRange reads the getters when
 * it has neither explicit cells nor cell names.
 */
package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.poi.WCell;
import com.torvevia.ds.excel.poi.WSheet;

public class RangeInfo {

    private int _colIndex1 = 0;
    private int _rowIndex1 = 0;
    private int _colIndex2 = 0;
    private int _rowIndex2 = 0;

    public RangeInfo(WSheet rs, String name, String address, int column, int row) {

    }

    public void setRowIndex2(String address) {

    }

    public void setColIndex2(int column) {
        _colIndex2 = column;
    }
    
    public void setRowIndex2(int row) {
        _rowIndex2 = row;
    }

    public RangeInfo(WSheet wsh, int colIndex1, int rowIndex1, int colIndex2, int rowIndex2) throws Exception {
        _colIndex1 = colIndex1;
        _rowIndex1 = rowIndex1;
        _colIndex2 = colIndex2;
        _rowIndex2 = rowIndex2;

        if (isEmpty(wsh, _colIndex1, _rowIndex1, _colIndex2, _rowIndex2)) {
            throw new ExcelDataSourceException("unable to compute the column definitions and data sampling", ErrorCodes.MAJOR_GET_STRUCTURE_ERROR, ErrorCodes.MINOR_COLUMN_SAMPLING_ERROR);
        }
    }
    
    public int getColIndex1() {
        return _colIndex1;
    }

    public int getRowIndex1() {
        return _rowIndex1;
    }

    public int getColIndex2() {
        return _colIndex2;
    }
    
    public int getRowIndex2() {
        return _rowIndex2;
    }

    /**
     * Empty means either second index is negative, or the range is a single cell whose contents
     * are null or blank after trimming; ranges wider than one cell are not inspected. For example
     * (2,3)-(2,3) holding "  " is empty, while (2,3)-(4,3) is not.
     */
    public boolean isEmpty(WSheet wsh, int colIndex1, int rowIndex1, int colIndex2, int rowIndex2) {
        if ((colIndex2 < 0) || (rowIndex2 < 0)) {
            return true;
        }
        if ((colIndex1 == colIndex2) && (rowIndex1 == rowIndex2)) {
            WCell wc = (WCell) wsh.getCell(colIndex1, rowIndex1);
            String s = wc.getContents();
            if (s == null || s.trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return "[" + _colIndex1 + "," + _rowIndex1 + "]" + "[" + _colIndex2 + "," + _rowIndex2 + "]";
    }

}
