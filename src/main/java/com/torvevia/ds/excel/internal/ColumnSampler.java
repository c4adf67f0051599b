package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.DataSourceParamIds;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.RangeSelection;
import com.torvevia.ds.excel.internal.range.InternalRange;
import com.torvevia.ds.excel.internal.range.RangeInfo;
import com.torvevia.ds.excel.poi.AbstractCell;
import com.torvevia.ds.excel.poi.AbstractSheet;
import com.torvevia.ds.excel.poi.WWorkbook;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Compute the sampling of a given range depending on a sampling mode and on the workbook structure
 */
public class ColumnSampler {

	/* Different computation modes which may be applied on a range */

	/* sampling mode on the 10 first rows of data*/
	public static final int TEN_FIRST_ROWS = 1;
	
	/**
	 * The only mode computeColumns accepts; any other value makes it throw.
	 */
	public static final int DEFAULT_SAMPLING_MODE = ColumnSampler.TEN_FIRST_ROWS;
	
	/**
	 * Maximum number of cells gathered per column in retrieveColumnsFromRangeInfo.
	 */
	public static final int SAMPLE_SIZE = 10;
	
	/* the original workbook*/
	private WWorkbook _wb = null;

	/* Indicate if the first line of data  must be considered as column names*/
	private boolean _isFirstRowAsNames = false; 

	/* Indicates if the hidden cells must be selected as well */
	private boolean _selectHiddenCols = false, _selectHiddenRows = false;
	
	/* The data source information */
	private IDataSourceInfo _info = null;

	private DataSourceSession _session = null;


	/**
	 * The workbook is read from the session here, so the session must already hold it; a workbook
	 * set on the session later is not seen by this sampler.
	 */
	public ColumnSampler(DataSourceSession session, RangeSelection range, IDataSourceInfo dsInfo) throws Exception {
		
		// the data source session object
		_session = session;
		
/* 
 * On/Off information to select the first line as the column names
 */
		_isFirstRowAsNames = dsInfo.isFirstRawAsObjectNames();
		_wb = session.getWorkbook();
		
		_info = dsInfo;
		// Only the value "true", in any case, sets the flag; any other value or a missing
		// parameter leaves the field as initialised.
		String tmpStr = _info.getParam(DataSourceParamIds.SELECT_HIDDEN_COLUMNS);
		if (null !=  tmpStr && tmpStr.equalsIgnoreCase("true")) {
			_selectHiddenCols = true;			
		}
		

		tmpStr = _info.getParam(DataSourceParamIds.SELECT_HIDDEN_ROWS);
		if (null !=  tmpStr && tmpStr.equalsIgnoreCase("true")) {
			_selectHiddenRows = true;			
		}				
		
	}
	
	public CellSelectionInfo getSelectionInfo(){
		return _session.getCellSelectionInfo();
	}

	/**
	 * select the columns filled with the first 10 rows of data 
	 * from the top left corner
	 * @return the sampling list of the columns of data
	 */
	public Collection<ColumnInfo> computeColumns(int mode, InternalRange range) throws Exception {
		switch(mode) {
			case TEN_FIRST_ROWS:
				return computeFromTenFirstRows(range);
			default:
				throw new Exception("unsupported sampling mode");
		}
		
	}
	
	private Collection<ColumnInfo> computeFromTenFirstRows(InternalRange range) throws Exception  {
		TraceLog.M("computing the sampling for the ten first rows");
		Collection<ColumnInfo> result = new ArrayList<ColumnInfo>();
		retrieveTenRowsColumns(result, range); 
		TraceLog.M("computation done.");
		return result;
	}

	/**
	 * Compute the colInfos from the range structure or from the default ten rows per 
	 * type selection mode
	 * @param columns the list of columns to complete
	 * @param range the range to consider
	 * @throws Exception
	 */
	private void retrieveTenRowsColumns(Collection<ColumnInfo> columns, InternalRange range) throws Exception {
		TraceLog.M("computing sampling for all cells");
		AbstractSheet sheet = null;
		String tmpStr = null;

		// select sheet
		if(range != null && range.getSheetName() != null && range.getSheetName().length() != 0)
			tmpStr = range.getSheetName();
		else if (_info.getSelectedSheetName() != null && _info.getSelectedSheetName().length() != 0)
			tmpStr = _info.getSelectedSheetName();
		else
			throw new Exception("no worksheet selected");

		// The sheet name comes from the range first, then from the selected sheet name.
		if (tmpStr != null)
			sheet = _wb.getSheet(tmpStr);
		// An unknown sheet name yields no sheet and stops the computation here.
		if(sheet == null)
			throw new Exception("unable to retrieve the selected sheet '" + _info.getSelectedSheetName()+"'");
		
// initialize the blocks :
		RangeInfo totalRange = null;
		InternalRange totalInternalRange = null;
		
		
		int nbCols = sheet.getColumns();
		// For example, getRows() = 20 and getFirstRow() = 5 give nbRows = 16, so the range below
		// spans row indexes 4 to 19.
		int nbRows = sheet.getRows() - sheet.getFirstRow() + 1;
		
		// With no user range, the whole used area of the sheet is sampled; on an empty sheet no
		// range is built, no columns are added and the cached selection info is left unchanged.
		if(range == null) {
			if(nbCols > 0 && nbRows > 0) {
				totalRange = new RangeInfo(0, sheet.getFirstRow()-1 , nbCols-1, sheet.getRows() -1);
				totalInternalRange = InternalRange.createFromRange(sheet.getName(), totalRange);	
			}
		}
		else // range by user
		{
			totalInternalRange = range;

		}

		/* ******************************************* */
		/* Find TopLeft cell & BottomRight cell */
		/* ******************************************* */
		if (totalInternalRange != null)
		{
			// Both corner cells are used below without a null check.
			AbstractCell topLeftCell = CellSelectionInfo.findFirstValidTopLeftCell(sheet, totalInternalRange, _selectHiddenRows, _selectHiddenCols);
			AbstractCell bottomRightCell = CellSelectionInfo.findFirstValidBottomRightCell(sheet, totalInternalRange, _selectHiddenRows, _selectHiddenCols);
			
			/* ******************************************* */
			/* Analyze RangeInfo for Structure */
			/* ******************************************* */
			totalRange = new RangeInfo(topLeftCell.getColumn(), topLeftCell.getRow(), bottomRightCell.getColumn(), bottomRightCell.getRow());
			// Columns are computed on the full corner-to-corner range, before the row clamp below,
			// which only limits the cached selection info.
			retrieveColumnsFromRangeInfo(sheet, totalRange, columns);
			
			// The end row becomes start + 10, inclusive: rows 3..50 become 3..13.
			if(totalRange.getRowIndex2() - totalRange.getRowIndex1() + 1 > SAMPLE_SIZE) {
				totalRange.setRowIndex2(totalRange.getRowIndex1()+SAMPLE_SIZE);
			}
			CellSelectionInfo cellInfo = CellSelectionInfo.retrieveSelectionInfo(sheet, totalRange, _isFirstRowAsNames, _selectHiddenCols, _selectHiddenRows);
			// Cached so that data retrieval can reuse the object names and the position in the
			// sheet.
			_session.setCellSelectionInfo(cellInfo);
		}
		
		// The sheet is recorded even when no range could be built.
		_session.setSelectedSheet(sheet);
	}
	
	
	/**
	 * Compute the columns corresponding to the cell content contained in the sub range info
	 * @param sheet
	 * @param range
	 * @param columns
	 * @throws Exception 
	 */
	private void retrieveColumnsFromRangeInfo(
			AbstractSheet sheet,
			RangeInfo range, 
			Collection<ColumnInfo> columns) throws Exception {
		
		// have we found the first cell ?
		boolean firstValidCell = false;
		
		// the first row of data
		int firstRow = range.getRowIndex1();
		
		ColumnInfo colInfo = null;
		AbstractCell cell = null;
		int colIndex = 0;
		
		// colIndex counts only the kept columns, so default names stay consecutive (Col1, Col2,
		// ...) when hidden columns are skipped.
		for(int col = range.getColIndex1(); col <= range.getColIndex2(); col++) {
			if(sheet.getColumnView(col).isHidden() && !_selectHiddenCols)
				continue; // do not take hidden cols
			// find the first valid cell
			if(!firstValidCell) {
				cell = null;
				// The first row is searched only for the first kept column; firstRow then stays
				// fixed for all later columns.
				for(; firstRow <= range.getRowIndex2(); firstRow++) {
					cell = sheet.getCell(col, firstRow);
					if(cell.isHidden() && !_selectHiddenRows) // there is a valid cell in this row but the row is hidden
						continue;
					break; // found !
				}
				// cell stays null only when the row range holds no rows.
				if(cell == null) {
					// no content found
					throw new Exception("invalid document structure");
				}
				// The header row is consumed, so data starts on the next row.
				if(_isFirstRowAsNames)
					firstRow++; // first row after column names
				firstValidCell = true;
			}

			colInfo = new ColumnInfo(col);
			if(_isFirstRowAsNames) {
				try {
					// The name is taken from the header row just before firstRow; any failure
					// becomes an Exception.
					colInfo.setName(sheet.getCell(col, firstRow-1).getContents()); // first row
				} catch (Throwable e) {
					TraceLog.Error(e,"unable to define object names from the first row");
					throw new Exception("unable to define object names from the first row");
				}
			}
			else 
				colInfo.setName("Col" + (colIndex + 1)); // by default
			
			
			
			// find the first valid cell in the block, depending on the hidden status
			// we have the right first block row
			cell = null;
			for(int row = firstRow; row <= range.getRowIndex2(); row++) {
				try {
					cell = sheet.getCell(col, row);
					if(!cell.isValid())
						continue;
					// A hidden cell is skipped only when both hidden rows and hidden columns are
					// excluded.
					if(cell.isHidden() && !_selectHiddenRows && !_selectHiddenCols)
						continue;
				} catch (Throwable e) {
					TraceLog.Error(e, "error getting cell");
					e.printStackTrace();
					continue;
				}
				colInfo.addCell(cell);
				// Stops once SAMPLE_SIZE cells are gathered; fewer are kept when the range is
				// shorter.
				if(colInfo.getCells().size() == SAMPLE_SIZE) // only 10 cells
					break;
			}
			// The column is added even when no cell was gathered.
			columns.add(colInfo);
			colIndex++;
		}
	}

}
