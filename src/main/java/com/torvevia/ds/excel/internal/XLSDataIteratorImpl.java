/*
 * Reads the selected rows of a worksheet in chunks and turns each selected column's cell into a
 * string of that column's declared type. initIterator takes the sheet and the cell selection from
 * the session, or else computes them from the data source settings according to the range mode and
 * stores them in the session. initIndex then sets the current and exclusive last row indices from
 * the values that initIterator stored. Each getNextChunk call advances _currRowIndex by up to the
 * chunk size until hasNextChunk finds _lastRowIndex reached. Any failure while reading a chunk
 * closes the iterator and is rethrown as ExcelDataSourceException.
 */
package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.Chunk;
import com.torvevia.ds.excel.ColumnSpec;
import com.torvevia.ds.excel.DataSourceParamIds;
import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.IDataIterator;
import com.torvevia.ds.excel.IteratorSpec;
import com.torvevia.ds.excel.RangeSelection;
import com.torvevia.ds.excel.internal.range.InternalRange;
import com.torvevia.ds.excel.internal.range.RangeInfo;
import com.torvevia.ds.excel.internal.range.RangeParser;
import com.torvevia.ds.excel.poi.AbstractCell;
import com.torvevia.ds.excel.poi.AbstractSheet;
import com.torvevia.ds.excel.poi.WSheet;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class XLSDataIteratorImpl extends DataIteratorImpl implements IDataIterator
 
{
	
	/**
	 * The sheet that chunks are read from; it is set at the end of initIterator and shared by the
	 * copy constructor.
	 */
	protected WSheet sheet = null;
	
	public XLSDataIteratorImpl( DataSourceSession session, IteratorSpec spec)
	{
		super(session, spec);
	}
	
	public XLSDataIteratorImpl( XLSDataIteratorImpl clone)
	{
		super(clone);
		// The clone reads from the same sheet object instead of resolving it again.
		sheet = clone.sheet;
	}

	public Chunk getNextChunk() throws ExcelDataSourceException
	{
		try {
			if ( !isOpen()) throw new Exception( "the data source is not opened");
			Collection rows = new ArrayList();
			// Example: with chunk size 100, last row 250 and current row 200, only 50 rows remain,
			// so this chunk reads 50 rows.
			int rowsPerChunkOrRemaining = getChunkSize();
			
			//check for the end
			
			if((getLastRowIndex() - _currRowIndex) < getChunkSize()) {
				rowsPerChunkOrRemaining  = getLastRowIndex() - _currRowIndex;
			}
			
			// Zero remaining rows means a read past the end; the catch below wraps this error and
			// closes the iterator.
			if((rowsPerChunkOrRemaining) == 0) { 
				throw new Exception( "no more data in the iterator : the chunk size is zero");
			}
			
			for(int row=0 ; row < rowsPerChunkOrRemaining ; row++) {
				
				Collection data  =  new ArrayList();
				boolean hideRow =false;
				for( Iterator iter = _colSpecs.iterator(); iter.hasNext(); ) {
					ColumnSpec cs = (ColumnSpec) iter.next();
					
					AbstractCell cell= sheet.getCell(cs.getIndex(), _currRowIndex + row);
					// A row is dropped at its first hidden cell among the selected columns, but
					// only when neither hidden rows nor hidden columns are to be selected; the
					// loop stops there and the partly filled list is discarded.
					if (cell.isHidden() && _selectHiddenRows==false && _selectHiddenCols==false)
					{
						hideRow = true;
						break;
					}
					
					// The value is converted to the column spec's type; for example, a numeric
					// cell in a STRING column comes back as its string value.
					String cellValue = ObjectInfoImpl.getCellValue(cell, cs.getType());
					data.add( cellValue);
				}
				if (!hideRow)
					rows.add(data);
			}
				
			// The index advances past every row scanned, including dropped hidden rows, so a chunk
			// can hold fewer rows than rowsPerChunkOrRemaining.
			_currRowIndex += rowsPerChunkOrRemaining;		
			// The last-chunk flag is computed after advancing: with last row 250 and the current
			// row now 250, hasNextChunk is false and the chunk is marked final.
			return new Chunk(rows, !hasNextChunk());
		} catch (Throwable th) {
		
			// A failed close is only logged, so the exception that is thrown still carries the
			// original error.
			try {close();} catch (Throwable th2) {
				TraceLog.Error(th2,"unable to close the workbook");
			}
			throw new ExcelDataSourceException(th, "unable to get the next data chunk from the iterator", ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_GET_CHUNK_ERROR);
		}
	}

	protected void initIterator() throws Exception
	{
        // A selection is computed only when the session lacks either the cell selection or the
        // selected sheet; otherwise the session's stored values are reused as they are.
        if( _session.getCellSelectionInfo() == null   || _session.getSelectedSheet() == null) {
			TraceLog.M("initializing the iterator with the DataSourceInfo content");
			//Dispatch on the range mode: 1 all cells, 2 named range, 3 freehand
			switch( _dsInfo.getRangeSelection().getSelectionMode()) {
				case DataSourceParamIds.ALL_CELLS_SELECTION_MODE_FLAG:
					initIteratorFromAllCells();
					break;
				case DataSourceParamIds.NAMED_RANGE_SELECTION_MODE_FLAG:
					initIteratorFromNamedRange();
					break;
				case DataSourceParamIds.FREEHAND_RANGE_SELECTION_MODE_FLAG:
					initIteratorFromFreehandRange();
					break;
				default:
					throw new Exception("invalid range selection mode");
			}
		}
        // This reads the session again because the branch above may just have stored the
        // selection; in all-cells mode it stays null when the sheet has no rows or columns.
        CellSelectionInfo cellSelectionInfo = _session.getCellSelectionInfo();
		if (cellSelectionInfo !=null) {
			_iterInfo.setRowCount(cellSelectionInfo.getRowCount());
			_iterInfo.setExcludedRowCount(cellSelectionInfo.getExcludedRowCount());
			setFirstRowIndex(cellSelectionInfo.getFirstRowIndex());
            _rangeFirstIndex = cellSelectionInfo.getRangeFirstIndex();
	    }
        // The session's selected sheet must be a WSheet for this cast to succeed.
        sheet = (WSheet) _session.getSelectedSheet();
	}
	
	protected void initIndex()
	{
		_currRowIndex = _firstRowIndex;
		// The last index is exclusive: the range start plus the kept and the excluded rows; for
		// example, start 2 with 10 rows and 1 excluded gives 13.
		_lastRowIndex = _rangeFirstIndex + _iterInfo.getRowCount()+_iterInfo.getExcludedRowCount();
		// When the first row holds object names, it is removed from the row count and both the
		// first and current indices move one row on (2 becomes 3), while _lastRowIndex stays as it
		// is.
		if(_dsInfo.isFirstRawAsObjectNames()) {
			//adjust the firstRowIndex -> move it forward by one step
			_iterInfo.setRowCount(_iterInfo.getRowCount() - 1);
			_firstRowIndex++;		
			_currRowIndex++;
		}
	}
	
	private void initIteratorFromAllCells() throws Exception
	{
		AbstractSheet actualSheet = null;
		if( _dsInfo.getSelectedSheetName() == null  || _dsInfo.getSelectedSheetName().length() ==0) 
			throw new Exception("invalid selected sheet name");
					
		actualSheet = wb.getSheet(_dsInfo.getSelectedSheetName());
		if( actualSheet == null) throw new Exception("unable to define the selected worksheet");
		int columnCount = actualSheet.getColumns();
        int rowCount = actualSheet.getRows();

        // For a sheet with no rows or no columns, no cell selection is stored; only the sheet is
        // set.
        if(columnCount > 0 && rowCount > 0) {
            // The corners cover the whole sheet, zero-based and inclusive: 5 columns by 10 rows
            // gives (0,0) to (4,9).
            RangeInfo rangeInfo = new RangeInfo(0,0, columnCount-1, rowCount-1);
            InternalRange range = InternalRange.createFromRange(actualSheet.getName(), rangeInfo);
            // Each corner is moved inward to the first valid cell under the hidden-row and
            // hidden-column flags, and the selection info is then built from the narrowed
            // rectangle.
            AbstractCell topLeftCell = CellSelectionInfo.findFirstValidTopLeftCell(actualSheet, range, _selectHiddenRows,_selectHiddenCols);
            AbstractCell bottomRightCell = CellSelectionInfo.findFirstValidBottomRightCell(actualSheet, range, _selectHiddenRows,_selectHiddenCols);
            
            RangeInfo rangeInfo2 = new RangeInfo(topLeftCell.getColumn(), topLeftCell.getRow(), bottomRightCell.getColumn(), bottomRightCell.getRow());
            CellSelectionInfo cellSelectionInfo = CellSelectionInfo.retrieveSelectionInfo( actualSheet, rangeInfo2, _dsInfo.isFirstRawAsObjectNames(),_selectHiddenCols,_selectHiddenRows);
            _session.setCellSelectionInfo( cellSelectionInfo);
       }
        _session.setSelectedSheet( actualSheet);
	}
	
	private void initIteratorFromFreehandRange( ) throws Exception {
		RangeSelection rangeSelection = _dsInfo.getRangeSelection();
		AbstractSheet actualSheet = wb.getSheet(_dsInfo.getSelectedSheetName());
		if( actualSheet == null) throw new Exception("unable to define the selected worksheet");
		int sheetRows = actualSheet.getRows();
		// The freehand reference is normalized against the sheet's row count before it is parsed.
		String rangeRef = 
			RangeParser.normalizeRangeReference( rangeSelection.getSelectedRange(), sheetRows);
		CellSelectionInfo cellSelectionInfo = computeCellSelection( actualSheet, rangeRef);
		
		_session.setCellSelectionInfo( cellSelectionInfo);
        _session.setSelectedSheet( actualSheet);
	}

	
	private void initIteratorFromNamedRange( ) throws Exception {
		
		RangeSelection rangeSelection =_dsInfo.getRangeSelection();
		// The range name is looked up in the workbook's name table, and its formula supplies both
		// the sheet name and the cell reference.
		int index = wb.getWorkbook().getNameIndex(rangeSelection.getSelectedRange());
		String namedRangeFormula =wb.getWorkbook().getNameAt(index).getRefersToFormula();
		String sheetName = RangeParser.nameRangeValueToSheetName(namedRangeFormula);
		String freehandValue = RangeParser.nameRangeValueToFreehandValue( namedRangeFormula);
		AbstractSheet actualSheet = wb.getSheet(sheetName);
		if( actualSheet == null) throw new Exception("unable to define the selected worksheet");

		String rangeRef =
			RangeParser.normalizeRangeReference( freehandValue, actualSheet.getRows());
		CellSelectionInfo cellSelectionInfo = computeCellSelection( actualSheet, rangeRef);
		
		_session.setCellSelectionInfo( cellSelectionInfo);
	    _session.setSelectedSheet( actualSheet);
	}

	
	private CellSelectionInfo computeCellSelection( AbstractSheet sheet, String rangeRef) throws Exception {
		RangeParser parser = new RangeParser(rangeRef);
		Collection ranges = parser.getRanges();
		// Exactly one range is accepted: none is an error, and several (a discontinuous selection)
		// raise the discontinuous-range error code.
		if(ranges.size() == 0)  throw new Exception("no range has been parsed");
		
		if (ranges.size() > 1)
		{
			// this is not a range of continuous cells
			throw new ExcelDataSourceException("the selected named range '"+parser.getRangeString() +
					"' is not a range of continuous cells. Unsupported range",
					ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_DISCONTINUOUS_CELL_RANGE);
		}
		
		InternalRange rangeInfo =(InternalRange) ranges.iterator().next();

        // As in all-cells mode, the corners are narrowed to valid cells before the selection info
        // is built.
        AbstractCell topLeftCell = CellSelectionInfo.findFirstValidTopLeftCell(sheet, rangeInfo, _selectHiddenRows,_selectHiddenCols);
        AbstractCell bottomRightCell = CellSelectionInfo.findFirstValidBottomRightCell(sheet, rangeInfo, _selectHiddenRows,_selectHiddenCols);
        RangeInfo rangeInfo2 = new RangeInfo(topLeftCell.getColumn(), topLeftCell.getRow(), bottomRightCell.getColumn(), bottomRightCell.getRow());
        CellSelectionInfo cellSelectionInfo = CellSelectionInfo.retrieveSelectionInfo( sheet, rangeInfo2, _dsInfo.isFirstRawAsObjectNames(),_selectHiddenCols,_selectHiddenRows);
        return cellSelectionInfo;
	}

	public boolean hasNextChunk() throws ExcelDataSourceException
	{
		// The last index is exclusive, so this is true while the current row is still before it.
		return (_lastRowIndex > _currRowIndex); 
	}

}
