package com.torvevia.ds.excel.internal.range;

import com.torvevia.ds.excel.internal.range.RangeParser.InternalCellIndex;
import com.torvevia.ds.excel.poi.AbstractCell;
import com.torvevia.ds.excel.poi.AbstractSheet;
import com.torvevia.ds.excel.poi.WCellReferenceHelper;

/*
 * A range is a set of cells "defined" by TWO edges. The first one (named top-left)
 * is the first (considering position) and the bottom-right the second one.
 * Lines and cols are 0 based.
 * A range is expressed like this : "Sheet1!A3:G6" (sheetName : A3 : G6), 
 * for example there can be just a cell like "Sheet2!B8:B8".
 * It can also be defined by a RangeInfo holding the cell indexes.
 */
public class InternalRange extends BasicRange
{
  private AbstractCell _topLeftCell = null;
  private AbstractCell _bottomRightCell = null;
  private RangeInfo _rangeInfo = null;

  public InternalRange(String sheetName, String topLeftCell, String bottomRightCell)
  {
    super(sheetName, topLeftCell, bottomRightCell);
  }

  public InternalRange(String sheetName, RangeInfo info)
  {
    super(sheetName);
    _rangeInfo = info;
  }

  /**
   * The sources are tried in this order: cell object, then top-left name, then RangeInfo. When no
   * name is set, _rangeInfo must be non-null.
   */
  public InternalCellIndex getTopLeftCell(AbstractSheet sheet) 
  {
	InternalCellIndex topLeft = new InternalCellIndex();
    if(this._topLeftCell != null) 
    {
        topLeft.colIndex 	= this._topLeftCell.getColumn();
        topLeft.rowIndex	= this._topLeftCell.getRow();
    } 
    else if(getTopLeft() != null && getTopLeft().length() != 0) 
    {
        topLeft.colIndex = WCellReferenceHelper.getColumn(getTopLeft());
        topLeft.rowIndex = WCellReferenceHelper.getRow(getTopLeft());
    } 
    else 
    {
        topLeft.colIndex = this._rangeInfo.getColIndex1();
        topLeft.rowIndex = this._rangeInfo.getRowIndex1();
        /* if freehand range-name defined from line 0, then read from the first filled line */
        if( null != sheet )
        {
        	// A start row at or before the sheet's first row becomes getFirstRow()-1. Example:
        	// with a first row of 3, a rowIndex1 of 0 or 3 gives 2, and 5 stays 5.
        	topLeft.rowIndex = (this._rangeInfo.getRowIndex1() > sheet.getFirstRow()) ? this._rangeInfo.getRowIndex1() : sheet.getFirstRow() -1;
        }
    }
    return topLeft;
  }

  /**
   * Uses the same source order as getTopLeftCell. With no cell, no name and no RangeInfo, the
   * result is (0,0).
   */
  public InternalCellIndex getBottomRightCell(AbstractSheet sheet) 
  {
    if(this._bottomRightCell != null) 
    {
    	InternalCellIndex bottomRight = new InternalCellIndex();
        bottomRight.colIndex = this._bottomRightCell.getColumn();
        bottomRight.rowIndex = this._bottomRightCell.getRow();
        return bottomRight;
    } 
    else if(getBottomRight() != null && getBottomRight().length() != 0) 
    {
    	InternalCellIndex bottomRight = new InternalCellIndex();
    	bottomRight.colIndex = WCellReferenceHelper.getColumn(getBottomRight());
    	bottomRight.rowIndex = WCellReferenceHelper.getRow(getBottomRight());
        if( null != sheet && sheet.isFilled() )
        {
        	// Only the row is clamped here, and only for a filled sheet. Example: row 1999 on a
        	// sheet with 100 rows becomes 99. The column is kept as written.
        	bottomRight.rowIndex = (bottomRight.rowIndex < sheet.getRows())  ?  bottomRight.rowIndex : sheet.getRows() -1 ;
        }
        
        return bottomRight;
    } 
    else if(this._rangeInfo != null) 
    {
        return getBottomRightCellFromRange(sheet);
    } 
    else 
    {
        return new InternalCellIndex();
    }
  }
  
  /**
   * With a filled sheet, both indexes are capped at the last column and row. Otherwise the raw
   * RangeInfo indexes are returned, and _rangeInfo must then be non-null.
   */
  public InternalCellIndex getBottomRightCellFromRange(AbstractSheet sheet)
  {
	InternalCellIndex bottomRight = new InternalCellIndex();
	if (_rangeInfo != null && (sheet != null) && sheet.isFilled())
	{
	   bottomRight.colIndex = _rangeInfo.getColIndex2() < sheet.getColumns() ? _rangeInfo.getColIndex2() : sheet.getColumns()-1;
       bottomRight.rowIndex = _rangeInfo.getRowIndex2() < sheet.getRows() ? _rangeInfo.getRowIndex2() : sheet.getRows()-1;		
	}
	else
	{
	   bottomRight.colIndex = this._rangeInfo.getColIndex2();
       bottomRight.rowIndex = this._rangeInfo.getRowIndex2();
	}
	
    return bottomRight;	
  }

  /**
   * The first argument becomes the sheet name of the new range.
   */
  public static InternalRange createFromRange(String sheetName, RangeInfo range) throws Exception 
  {
	return new InternalRange(sheetName, range);  
  }

  /**
   * The clamping in the getters applies, so the result can be smaller than the declared range.
   */
  public static RangeInfo toRangeInfo(InternalRange r,AbstractSheet sheet) 
  {
    InternalCellIndex topLeftCell = r.getTopLeftCell(sheet);
    InternalCellIndex bottomRightCell = r.getBottomRightCell(sheet);

    return new RangeInfo(topLeftCell.colIndex,topLeftCell.rowIndex,bottomRightCell.colIndex,bottomRightCell.rowIndex);
  }
  
}
