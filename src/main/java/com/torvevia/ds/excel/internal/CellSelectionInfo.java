package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.internal.range.InternalRange;
import com.torvevia.ds.excel.internal.range.RangeInfo;
import com.torvevia.ds.excel.internal.range.RangeParser;
import com.torvevia.ds.excel.poi.AbstractCell;
import com.torvevia.ds.excel.poi.AbstractSheet;
import com.sap.tracelog.TraceLog;

/**
 * Class used internally to store information about a user selection and 
 * excluded cells.  
 */
public class CellSelectionInfo
{
   /**
    * Internal index of the first column of all cell returned
    */
   private int _firstColIndex = 0;

   /**
    * Internal index of the first row of all cell returned
    */
   private int _firstRowIndex = 0;

   /**
    * Number of columns kept in this range.
    * Hidden columns are counted only when they are included.
    */
   private int _colCount = 0;

   /**
    * Number of rows kept in this range.
    * Hidden rows are counted only when they are included.
    */
   private int _rowCount = 0;

   /**
    * Number of hidden columns excluded from this range
    */
   private int _excludedColCount = 0;

   /**
    * Number of hidden rows excluded from this range
    */
   private int _excludedRowCount = 0;

   /**
    * Index of the first row of the range
    */
   private int _rangeFirstIndex = 0;

   /**
    * Creates an empty structure
    *
    */
   public CellSelectionInfo()
   {
   }


   /**
    * Sets the index of the first valid column in the selection.
    * @param value the column index
    */
   public void setFirstColIndex(int value)
   {
      _firstColIndex = value;
   }

   /**
    * Returns the index of the first valid column in the selection.
    * @return the column index
    */
   public int getFirstColIndex()
   {
      return _firstColIndex;
   }

   /**
    * Sets the index of the first valid row in the selection.
    * @param value the row index
    */
   public void setFirstRowIndex(int value)
   {
      _firstRowIndex = value;
   }

   /**
    * Returns the index of the first valid row in the selection.
    * @return the row index
    */
   public int getFirstRowIndex()
   {
      return _firstRowIndex;
   }


   /**
    * Sets the number of columns in the selection
    * @param value the column count
    */
   public void setColumnCount(int value)
   {
      _colCount = value;
   }

   /**
    * Returns the number of columns in the selection
    * @return the column count
    */
   public int getColumnCount()
   {
      return _colCount;
   }


   /**
    * Sets the number of rows in the selection
    * @param value the row count
    */
   public void setRowCount(int value)
   {
      _rowCount = value;
   }

   /**
    * Returns the number of rows in the selection
    * @return the row count
    */
   public int getRowCount()
   {
      return _rowCount;
   }


   /**
    * Sets the number of excluded columns from the selection
    * @param value the column count
    */
   public void setExcludedColumnCount(int value)
   {
      _excludedColCount = value;
   }

   /**
    * Returns the number of excluded columns from the selection
    * @return the column count
    */
   public int getExcludedColumnCount()
   {
      return _excludedColCount;
   }


   /**
    * Sets the number of excluded rows from the selection
    * @param value the row count
    */
   public void setExcludedRowCount(int value)
   {
      _excludedRowCount = value;
   }

   /**
    * Returns the number of excluded rows from the selection
    * @return the row count
    */
   public int getExcludedRowCount()
   {
      return _excludedRowCount;
   }


   /**
    * Sets the index of the selection first row.
    * @param value the row index
    */
   public void setRangeFirstIndex(int value)
   {
      _rangeFirstIndex = value;
   }

   /**
    * Returns the index of the selection first row.
    * @return the row index
    */
   public int getRangeFirstIndex()
   {
      return _rangeFirstIndex;
   }

   /**
    * Returns true if the column has no contents between
    * the start and end rows
    * 
    * @param reverse scan from end down to start
    * @param col column number to be tested
    * @param start row number from which we start to test
    * @param end row number at which we stop to test
    * @param sheet wrapper of the sheer containing the cells
    * @param includeHiddenCells should we include the hidden cell in our search
    * @param includeEmptyCellAfter should hidden cells be checked as well
    * @return whether or not the column is empty (true on error)
    */
   private static boolean isColumnEmpty(
      boolean reverse,
      int col,
      int start,
      int end,
      AbstractSheet sheet,
      boolean includeHiddenCells,
      boolean includeEmptyCellAfter)
   {
      // Any Throwable while reading cells makes the whole column count as empty.
      try
      {
         AbstractCell cell;
         String cstr;
         boolean empty = true;
         
         // Direction only changes which cell is read first; without a failure the result is the
         // same either way.
         if (reverse)
         {
            for (int r = end; r >= start; --r)
            {
               cell = sheet.getCell(col, r);
               // A hidden cell is passed over only when both flags are false; either flag alone
               // makes its contents count.
               if (cell.isHidden() && !includeEmptyCellAfter && !includeHiddenCells) continue;
            
               cstr = cell.getContents();
               if (cstr != null && cstr.length() != 0)
               {
                  empty = false;
                  break;
               }
            }
         }
         else
         {
            for (int r = start; r <= end; ++r)
            {
               cell = sheet.getCell(col, r);
               if (cell.isHidden() && !includeEmptyCellAfter && !includeHiddenCells) continue;
               
               cstr = cell.getContents();
               if (cstr != null && cstr.length() != 0)
               {
                  empty = false;
                  break;
               }
            }
         }
         return empty;
      }
      catch (Throwable ex)
      {
		TraceLog.Error(ex, "Error checking empty column");
         return true;
      }
   }
   
   /**
    * Return information about this cell range, 
    * counting the columns and rows kept as well as those
    * excluded because they are hidden
    * 
    * @param sheet the wrapper of the sheet containing the cell
    * @param range the range to be inspected
    * @param includeHiddenCells should we include hidden rows and columns in the returned selection information
    * @param includeHiddenColumns should we include hidden columns in the returned selection information
    * @param includeHiddenRows should we include hidden rows in the returned selection information
    * @return info about this cell range
    * @throws Exception if we are unable to read cell of the sheet
    */
   static CellSelectionInfo retrieveSelectionInfo(
      AbstractSheet sheet, 
      RangeInfo range,
      boolean includeHiddenCells,
	  boolean includeHiddenColumns,
	  boolean includeHiddenRows)
      throws Exception
   {
	      
      // create a temp structure to cmpute data into
      CellSelectionInfo info = new CellSelectionInfo();
      // Unlike firstRowIndex, this is the range's first row even when that row is hidden and
      // excluded.
      info.setRangeFirstIndex(range.getRowIndex1());

      // first pass, anlyse range to find cells to exclude
      int i, j;
      // j counts kept columns, and the first kept one sets firstColIndex. Kept plus excluded
      // always equals the columns in the range: columns 2..6 with 2 and 4 hidden give
      // firstColIndex 3, count 3, excluded 2. If every column is hidden, firstColIndex stays 0 and
      // the count stays 0.
      for (i = range.getColIndex1(), j = 0; i <= range.getColIndex2(); i ++)
      {
		 // check if column is hidden
		 if (sheet.getColumnView(i).isHidden() && !includeHiddenColumns)
		 {
			info.setExcludedColumnCount(info.getExcludedColumnCount() + 1);
		 } 
		 else 
		 {
			if (j == 0) {
				info.setFirstColIndex(i);
			}
			info.setColumnCount(++j);
		 }
      }

      // Same scheme for rows, controlled only by includeHiddenRows.
      for (i = range.getRowIndex1(), j = 0; i <= range.getRowIndex2(); i ++)
      {
		 // check if row is hidden
		 if (sheet.getRowView(i).isHidden() && !includeHiddenRows)	
		 {		 
			info.setExcludedRowCount(info.getExcludedRowCount() + 1);
		 } 
		 else 
		 {
			if (j == 0) {
				info.setFirstRowIndex(i);
			}
			info.setRowCount(++j);
		 }
      }
		
      return info;
   }
   
     
   /**
    * Returns a valid Top Left Cell object in the provided range
    *
    * @param sheet the wrapper of the sheer containing the cells
    * @param range range object representing reference cells where to find the top left cell
    * @param includeHiddenCells should we include the hidden cell in our research of the cell
    * @param includeEmptyCellBefore should hidden cells be checked as well
    * @return valid top left cell
    * @throws Exception if the top left and/or bottom right cell of this range cannot be computed,
    *         or if no valid top left cell is found
    */
   public static AbstractCell findFirstValidTopLeftCell(
      AbstractSheet sheet,
      InternalRange range,
      boolean includeHiddenCells,
      boolean includeEmptyCellBefore)
      throws Exception
   {
      int rEnd = 0, cEnd = 0;
      int rStart = 0, cStart = 0;
      
      try 
      {
         RangeParser.InternalCellIndex index = range.getTopLeftCell(sheet);
         cStart = index.colIndex;
         rStart = index.rowIndex;
         
         index = range.getBottomRightCell(sheet);
         cEnd = index.colIndex;
         rEnd = index.rowIndex;
      }
      catch (Exception e)
      {
		TraceLog.Error(e, "Error finding valid bottom right / top left cell");
         // A failure to resolve either corner is logged and rethrown unchanged.
         throw e;
      }
      
      TraceLog.M("top left start point : " +
      	 "[" + cStart + "," + rStart + "]");
      
      // Scans column by column from the left, and top to bottom within each column. A cell with
      // contents is returned as it is. An empty cell is returned only when its column below the
      // range's first row and its row right of the range's first column both have contents.
      for (int c = cStart; c <= cEnd; ++c)
      {     
         for (int r = rStart; r <= rEnd; ++r)
         {
            String cstr;

            try
            {
               TraceLog.M("looking at cell [" + c + "," + r + "]");
               AbstractCell cellResult = sheet.getCell(c, r);
               
               // Hidden cells are passed over only when both flags are false.
               if (cellResult.isHidden() && !includeEmptyCellBefore && !includeHiddenCells) continue;
               
               cstr = cellResult.getContents();
               if (cstr == null || cstr.length() == 0)
               {
                  // last row reached: nothing below to check
                  if (r == rEnd)
                  {
                     // The break only ends this column, so the next column is still scanned.
                     break;
                  }
                  
                  // this column is empty, dont need to continue
                  if (isColumnEmpty(false, c, rStart + 1, rEnd, sheet, includeHiddenCells, includeEmptyCellBefore))
                  {
                     // The outer loop moves on to the next column.
                     break;                    
                  }
                                  
                  // empty row, skip this cell
                  if (isRowEmpty(true, r, cStart + 1, cEnd, sheet, includeHiddenCells, includeEmptyCellBefore))
                  {
                     // A fully empty row moves on to the next row of the same column.
                     continue;
                  }
                  
                  // we *ARE* in a valid position : set top row and col to this cell results
                  cellResult.setColumn(c);
   			   
                  // the row is clamped to the sheet row count
                  if (r < sheet.getRows())
                     cellResult.setRow(r);
                  else
                     cellResult.setRow(sheet.getRows());
               }

               TraceLog.M("valid top left cell : " + 
                  "[" + cellResult.getColumn() + "," + cellResult.getRow() + "]");
               return cellResult;
            }
            catch (Exception ex)
            {
               // log and move on to the next cell
               TraceLog.Error("Error getting cell content: " + ex);               
            }
         }
      }
      
      // Reached when every cell was skipped, failed, or led to a break.
      throw new Exception("unable to find a valid top left cell for the current range");
   }

   /**
    * Returns a valid Bottom Right Cell object in the provided range
    *
    * @param sheet the wrapper of the sheer containing the cells
    * @param range range object representing reference cells where to find the bottom right cell
    * @param includeHiddenCells should we include the hidden cell in our search
    * @param includeEmptyCellAfter should hidden cells be checked as well
    * @return valid bottom right cell
    * @throws Exception if it fails to find the bottom right or top left cell of the specified range,
    *         or if no valid bottom right cell is found
    */
   public static AbstractCell findFirstValidBottomRightCell(
      AbstractSheet sheet,
      InternalRange range,
      boolean includeHiddenCells,
      boolean includeEmptyCellAfter) throws Exception
   {
      
      int cStart = 0, rStart = 0;
      int rEnd = 0, cEnd = 0;
      
      try
      {
         // Here the start indices hold the bottom-right corner and the end indices the top-left
         // one, so both loops count down.
         RangeParser.InternalCellIndex index = range.getBottomRightCell(sheet);
         cStart = index.colIndex;
         rStart = index.rowIndex;
         index = range.getTopLeftCell(sheet);
         cEnd = index.colIndex;
         rEnd = index.rowIndex;
      }
      catch (Exception e)
      {
		TraceLog.Error(e, "Error finding valid bottom right / top left cell");
		throw e;
      }
      
      TraceLog.M("bottom right end point : " +
      	"[" + cStart + "," + rStart + "]");
      TraceLog.M("top left start point : " +
      	"[" + cEnd + "," + rEnd + "]");
      
      // Scans columns right to left, and bottom to top within each. An empty cell is accepted only
      // if something lies above it in its column and to its left in its row. Both checks start at
      // row and column 0 of the sheet, not at the range's top-left corner.
      for (int c = cStart; c >= cEnd; --c)
      {
         for (int r = rStart; r >= rEnd; --r)
         {
            String cstr;

            try
            {
                TraceLog.M("looking at cell " + "[" + c + "," + r + "]");
               AbstractCell cellResult = sheet.getCell(c, r);
               
               if (cellResult.isHidden() && !includeEmptyCellAfter && !includeHiddenCells) continue;
               
               cstr = cellResult.getContents();
               if (cstr == null || cstr.length() == 0)
               {
                  // first row reached: nothing above to check
                  if (r == 0)
                  {
                     // At row 0 nothing lies above, so this column is abandoned and the scan moves
                     // one column left.
                     break;
                  }
                  
                  // this column is empty, dont need to continue
                  if (isColumnEmpty(true, c, 0, r-1, sheet, includeHiddenCells, includeEmptyCellAfter))
                  {
                     break;                    
                  }
                                                 
                  // empty row, skip this cell
                  if (isRowEmpty(false, r, 0, c- 1, sheet, includeHiddenCells, includeEmptyCellAfter))
                  {
                     continue;
                  }
                  // we *ARE* in a valid position, gives back the cell
                  cellResult.setColumn(c);
   					   
                  // the row is clamped to the sheet row count
                  if (r < sheet.getRows())
                     cellResult.setRow(r);
                  else
                     cellResult.setRow(sheet.getRows());
               }

               TraceLog.M("valid bottom right cell : " + 
                  "[" + cellResult.getColumn() + "," + cellResult.getRow() + "]");
               return cellResult;                  
            }
            catch (Exception ex)
            {
               // log and move on to the next cell
               TraceLog.Error("Error getting cell content: " + ex);
            }         
         }
      }
      
      throw new Exception("unable to find a valid bottom right cell for the current range");
   }
   
   /**
    * Returns true if the row has no contents between the start
    * and end columns (true on error)
    */
   public static boolean isRowEmpty(
      boolean reverse,
      int row, int start, int end,
      AbstractSheet sheet,
      boolean includeHiddenCells,
      boolean includeEmptyCellAfter)
   {
      AbstractCell cell;
      boolean empty = true;
      
      try
      {
         String contents;
         // Here reverse = true reads from start to end, the opposite of isColumnEmpty. The result
         // does not depend on direction.
         if (reverse)
         {
            for (int c = start; c <= end; ++c)
            {
               cell = sheet.getCell(c, row);
               if (cell.isHidden() && !includeEmptyCellAfter && !includeHiddenCells) continue;
               contents = cell.getContents();
               if (contents != null && contents.length() != 0)
               {
                  empty = false;
                  break;
               }
            }
         }
         else
         {
            for (int c = end; c >= start; --c)
            {
               cell = (sheet.getCell(c, row));
               if ( cell.isHidden() && !includeEmptyCellAfter && !includeHiddenCells) continue;
               contents = cell.getContents();
               if (contents != null && contents.length() != 0)
               {
                  empty = false;
                  break;
               }
            }
         }

      }
      catch (Throwable ex)
      {
		TraceLog.Error(ex, "Error checking empty column");
      }
      // After a Throwable, empty is still true, since it only turns false right before the loop
      // exits. An unreadable row therefore counts as empty.
      return empty;
   }
}
