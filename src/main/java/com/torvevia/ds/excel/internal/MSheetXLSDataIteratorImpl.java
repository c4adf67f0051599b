/*
 * Reads every worksheet listed in the data source info's WORKSHEETS parameters as one continuous
 * row stream. A single chunk is filled from as many consecutive sheets as it takes to reach the
 * chunk size. The state shared across calls is the current sheet, its index and the row cursors
 * inherited from XLSDataIteratorImpl. initIterator loads the first sheet, which getNextChunk reads
 * from. When a sheet's rows run out, shiftToNextSheet loads the next sheet and resets the row
 * indexes.
 */
package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.Chunk;
import com.torvevia.ds.excel.ColumnSpec;
import com.torvevia.ds.excel.DataSourceParamIds;
import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.IDataIterator;
import com.torvevia.ds.excel.IteratorSpec;
import com.torvevia.ds.excel.poi.AbstractCell;
import com.torvevia.ds.excel.poi.WSheet;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collection;

public class MSheetXLSDataIteratorImpl extends XLSDataIteratorImpl implements IDataIterator {
	/**
	 * numberOfSheets mirrors the length of sheetnames. currentSheetIndex advances only in
	 * shiftToNextSheet, and hasNextChunk compares the two.
	 */
	private int numberOfSheets = 0;
	private int currentSheetIndex = 0;
	private String[] sheetnames = null;
	
	public MSheetXLSDataIteratorImpl(DataSourceSession dsSession, IteratorSpec is) {
		super(dsSession,is);
		sheetnames = _dsInfo.getParams(DataSourceParamIds.WORKSHEETS);
		numberOfSheets = sheetnames.length;
	}
	
	public MSheetXLSDataIteratorImpl(MSheetXLSDataIteratorImpl xlsDataIterator) {
		super(xlsDataIterator);
		// The names are copied into a new array. currentSheetIndex is not copied, so the copy
		// starts again at the first sheet.
		sheetnames = new String[xlsDataIterator.numberOfSheets];
		System.arraycopy(xlsDataIterator.sheetnames, 0, sheetnames, 0, xlsDataIterator.numberOfSheets);
		
		numberOfSheets = xlsDataIterator.numberOfSheets;
	}
	
	protected void initIterator() throws Exception {
		// check the presence of available sheets
		if(numberOfSheets==0) {
			throw new Exception("empty workbook");
		}
		
		// read until the end of the last sheet
		setLastRowIndex(Integer.MAX_VALUE);
		sheet = (WSheet)getWorkbook().getSheet(sheetnames[currentSheetIndex]);
		_iterInfo.setRowCount(Integer.MAX_VALUE);
	}

	protected void initIndex() {
		// When the first row holds column names, both the first and the current row index skip it.
		// shiftToNextSheet repeats this for every following sheet.
		if(_dsInfo.isFirstRawAsObjectNames()) {
			_firstRowIndex ++;
			_currRowIndex ++;
		}
	}

	/**
	 * The result is the smaller of the rows left in the sheet and the room left in the chunk.
	 * Example: a 100-row sheet, cursor at 90, chunk size 50 and 20 rows already read gives min(10,
	 * 30) = 10.
	 */
	private int nbRowsShouldBeRead(int alreadyRead){
		if( sheet.getRows() == 0)
			return 0;
		int temp = sheet.getRows() - _currRowIndex;
		int pageSize = getChunkSize() - alreadyRead;
		
		return temp<pageSize?temp:pageSize;
	}
	
	/**
	 * Cells are read in _colSpecs order. A hidden cell drops the whole row unless hidden rows or
	 * hidden columns are selected. The returned count includes dropped rows, so the cursor still
	 * advances past them.
	 */
	private int fillChunk(Collection<Collection<String>> data, int nbRows) {
		for(int index = 0; index<nbRows; index++){
			Collection<String> row = new ArrayList<String>();
			
			boolean ignore = false;
			for ( ColumnSpec destinationSpec : _colSpecs ) {
				AbstractCell cell_src =  sheet.getCell(destinationSpec.getIndex(), _currRowIndex + index);
				
				// Whether the row should be considered
				if ( cell_src.isHidden() && !(_selectHiddenRows) && !(_selectHiddenCols) ){					
					ignore = true;
					break;
				}
				
				String result = ObjectInfoImpl.getCellValue(cell_src, destinationSpec.getType());
				row.add(result);
			}

			if(!ignore)
				data.add(row);
		}
		return nbRows;
	}
	
	public Chunk getNextChunk() throws ExcelDataSourceException {
		try {
			if (!this.isOpen())
				throw new Exception("the data source is not opened");

			ArrayList<Collection<String>> data = new ArrayList<Collection<String>>();
			boolean atLeastOneMoreSheet		= true ;
			int r=0;
			int count = 0;
			int nbRowsShouldBeRead = 0;
			
			// Example: with a chunk size of 50 and 10 rows left in sheet A, the first pass takes
			// those 10, switches to sheet B, and the next pass takes up to 40 more.
			do {
				// Get the number of rows that are still missing on this page
				nbRowsShouldBeRead = nbRowsShouldBeRead( r );
				// Fill the chunk with data from a same sheet
				count = fillChunk(data, nbRowsShouldBeRead);
				
				r+=	count;
				// Go to next row in this sheet
				_currRowIndex+=count;					
		
				// Whether this is the last row in this sheet
				if(isLastRowInSheet())
					// Go to next sheet
					atLeastOneMoreSheet 	=	shiftToNextSheet();
						
			// While there are still data in this page 
			} while( atLeastOneMoreSheet && r<getChunkSize() );
			
			// The chunk is marked as last once no further sheet remains.
			return new Chunk(data,!atLeastOneMoreSheet);
		} catch (Throwable e) {
			// Any failure closes the iterator before it is wrapped as a chunk error. A failure
			// while closing is only traced.
			try{
				this.close();
			}
			catch(Throwable th){
				TraceLog.Error(th, "unable to close the workbook");
			}
			throw new ExcelDataSourceException(e, "unable to get the next data chunk from the iterator", ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_GET_CHUNK_ERROR);
		}
	}

	public boolean hasNextChunk() throws ExcelDataSourceException {
		// Stays true until shiftToNextSheet moves the index past the last sheet.
		return currentSheetIndex < numberOfSheets;
	}
	
	private boolean isLastRowInSheet(){
		// Compared for exact equality with the sheet's row count, which the cursor reaches when
		// fillChunk consumes the remaining rows.
		return _currRowIndex == sheet.getRows(); 
	}
	
	private boolean shiftToNextSheet(){
		currentSheetIndex++;
		if(currentSheetIndex < numberOfSheets) {
			_firstRowIndex = 0;
			_currRowIndex = 0;			
				
			sheet = (WSheet) getWorkbook().getSheet(sheetnames[currentSheetIndex]);
			initIndex();
			return true;
		}
		return false;
	}
}
