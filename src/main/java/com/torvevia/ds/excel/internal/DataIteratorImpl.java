package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.Chunk;
import com.torvevia.ds.excel.ColumnSpec;
import com.torvevia.ds.excel.DataSourceParamIds;
import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.IDataIterator;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.IteratorInfo;
import com.torvevia.ds.excel.IteratorSpec;
import com.torvevia.ds.excel.poi.WWorkbook;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.util.Collection;

/*
 * Open the excel file and get the range of cells to get the data
 */
public abstract class DataIteratorImpl implements IDataIterator {

	private static final int DEFAULT_CHUNK_SIZE = 1000;

	/**
	 * Shared by all iterators; ids start at 1 and are only handed out through getNextIteratorId.
	 */
	protected static int _CURR_ITERATOR_ID = 0; // id counter within the VM session
	
	// Iterator status
	private boolean _isOpen = false;

	//The first row index of the range to process on the worksheet
	protected int _firstRowIndex = 0;

	//The last row index of the range to process on the worksheet
	protected int _lastRowIndex = 0;

	//Number of rows to take in the bulk
	protected int _chunkSize = DEFAULT_CHUNK_SIZE;

	// The workbook
	protected WWorkbook wb = null;

	//The current row index to process (relative to the range)
	protected int _currRowIndex = 0;

	//The first row index of the range (absolute position in the excel document)
	protected int _rangeFirstIndex = 0;
	
	/* The connection specifications to the data source */
	protected IDataSourceInfo _dsInfo = null;
	
	/* The columns of interest within the data range */
	protected Collection<ColumnSpec> _colSpecs  = null;
	
	/* Indicates if hidden rows and columns must be selected */
	protected boolean _selectHiddenRows = false;
	protected boolean _selectHiddenCols = false;
	
	protected DataSourceSession _session = null;
	
	protected IteratorInfo _iterInfo = null;
	
	/**
	 * Synchronized on the class, so concurrent constructors never receive the same id.
	 */
	private synchronized static int getNextIteratorId() {
		_CURR_ITERATOR_ID++;
		return _CURR_ITERATOR_ID;
	}

	protected abstract void initIterator() throws Exception;
	
	protected abstract void initIndex();
	
	public abstract Chunk getNextChunk() throws ExcelDataSourceException;

	public abstract boolean hasNextChunk() throws ExcelDataSourceException;
	
	/*-------------------------------------------------------------------------------
	 * Constructor
	 *-------------------------------------------------------------------------------*/
	public DataIteratorImpl( DataSourceSession session, IteratorSpec iterSpec) {	
		
		// the session in which we have the workbook and cell enumerators
		_session = session;		
		
		// Every iterator built here gets a fresh id. equals and hashCode rely only on this info.
		_iterInfo = new IteratorInfo();
		_iterInfo.setIteratorId(getNextIteratorId());
		
		_dsInfo = iterSpec.getInfo();
		_colSpecs = iterSpec.getColumnSpecList();
		_chunkSize = iterSpec.getChunkSize();
	
		// _colSpecs is iterated directly, so the spec must supply a non-null list.
		for(ColumnSpec spec : _colSpecs){
			TraceLog.M("colSpec " + spec.getIndex() + " : type = " + spec.getType());
		}
		
		// get whether to select hidden cells
		String param = _dsInfo.getParam(DataSourceParamIds.SELECT_HIDDEN_ROWS);
		if(param != null && param.equalsIgnoreCase("true"))
			_selectHiddenRows = true;

		param = _dsInfo.getParam(DataSourceParamIds.SELECT_HIDDEN_COLUMNS);
		if(param != null && param.equalsIgnoreCase("true"))
			_selectHiddenCols = true;
		
	}
	
	/**
	 * used when cloning iterator (get next chunk)
	 * @param iter
	 */
	public DataIteratorImpl(DataIteratorImpl iter) {	
		// Shares the source's IteratorInfo, so the copy has the same id and is equal to the
		// source. The workbook, specs and session references are shared as well.
		_iterInfo = iter.getIteratorInfo();
		_isOpen = iter._isOpen;
		wb = iter.wb;
		_chunkSize = iter._chunkSize;
		_currRowIndex = iter._currRowIndex;
		_firstRowIndex = iter._firstRowIndex;
		_lastRowIndex = iter._lastRowIndex;
		_rangeFirstIndex = iter._rangeFirstIndex;
		_dsInfo = iter._dsInfo;
		_colSpecs = iter._colSpecs;
		_selectHiddenRows = iter._selectHiddenRows;
		_selectHiddenCols = iter._selectHiddenCols;
		_session = iter._session;
	}	
	
	public int getIteratorId() {
		return _iterInfo.getIteratorId();
	}
	
	public boolean isOpen() throws ExcelDataSourceException {
		return _isOpen;
	}


	/*-------------------------------------------------------------------------------
	 * open the iterator : get the right range of data.
	 *-------------------------------------------------------------------------------*/
	public void open() throws ExcelDataSourceException {
		
		try {
			// A second open on an already open iterator does nothing.
			if(_isOpen == true)
				return;
		
			//get the file path
			String filePath = _dsInfo.getFilePath();
			
			if(filePath == null || filePath.length() == 0) {		
				throw new ExcelDataSourceException("invalid file path", ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_INVALID_FILE_PATH);
			}
	
			// check if the file exists and is readable
			File f = new File(filePath);
			if(!(f.exists() && f.isFile())) {		
				throw new ExcelDataSourceException("file is missing : '" + filePath+"'", 
						ErrorCodes.MAJOR_DATA_ITERATOR_ERROR,
						ErrorCodes.MINOR_FILE_MISSING);
			}
			
			// open the workbook
			try {
				// The workbook comes from the session, which reopens it only when the path differs
				// from the cached one.
				wb = _session.getWorkbook(filePath);
			} catch (ExcelDataSourceException e1) {
				TraceLog.Error("ExcelDataSourceException: " + e1);
				throw e1;
			} catch (Throwable e2) {
				TraceLog.Error(e2, "unable to open the workbook");
				throw new ExcelDataSourceException("unable to open the workbook", 
						ErrorCodes.MAJOR_DATA_ITERATOR_ERROR,
						ErrorCodes.MINOR_UNAVAILABLE_WORKBOOK);
			}
			
			// initialize the range from the range specification
			try {
				// Subclass hook. It runs after the workbook is set and before initIndex, which may
				// depend on it.
				initIterator();
			} catch (ExcelDataSourceException e1) {
				TraceLog.Error("ExcelDataSourceException: " + e1);
				throw e1;
			} catch (Throwable e2) {
				TraceLog.Error(e2, "unable to initialize the iterator for the selected range");
				throw new ExcelDataSourceException(
						e2, 
						"unable to initialize the iterator for the selected range", 
						ErrorCodes.MAJOR_DATA_ITERATOR_ERROR,
						ErrorCodes.MINOR_ITERATOR_INIT_ERROR);
			}

			// _isOpen is set only after every step succeeds.
			initIndex();
			
			_isOpen = true;
		} catch (Throwable e3) { // catch resources that would be still opened
			try {
				close();
			} catch (Throwable e4) {
				TraceLog.Error(e4, "unable to close the workbook");
			}
			// A failure that already carries its codes reaches the caller with them.
			if (e3 instanceof ExcelDataSourceException)
				throw (ExcelDataSourceException) e3;
			throw new ExcelDataSourceException(e3, 
					"unable to initialize the data iterator on the selected range", 
					ErrorCodes.MAJOR_DATA_ITERATOR_ERROR,
					ErrorCodes.MINOR_ITERATOR_INIT_ERROR);
		}
	}

	/*-------------------------------------------------------------------------------
	 * close the iterator
	 *-------------------------------------------------------------------------------*/
	public void close() {
		// Only clears the flag. The workbook is closed by DataSourceSession.closeIterator when it
		// is not the session's own workbook.
		if(_isOpen != true)
			return;
		_isOpen = false;
	}

	/*-------------------------------------------------------------------------------
	 * get the chunksize
	 *-------------------------------------------------------------------------------*/
	public int getChunkSize() {
		return _chunkSize;
	}

	/*-------------------------------------------------------------------------------
	 * set the chunk size
	 *-------------------------------------------------------------------------------*/
	public void setChunkSize(int chunkSize) throws ExcelDataSourceException {
		// No range check is made on the value.
		_chunkSize = chunkSize;
	}

	/**
	 * set the first row of the range
	 * @param firstRowIndex
	 */
	public void setFirstRowIndex(int firstRowIndex) {
		_firstRowIndex = firstRowIndex;
	}

	public int getFirstRowIndex() {
		return _firstRowIndex;
	}
	
	/**
	 * set the last row of the range
	 * @param lastRowIndex
	 */
	public void setLastRowIndex(int lastRowIndex) {
		_lastRowIndex = lastRowIndex;
	}

	public int getLastRowIndex() {
		return _lastRowIndex;
	}

	public IteratorInfo getIteratorInfo() {
		return _iterInfo;
	}
	
	/**
	 * Hash and equality depend only on the iterator info, so clones of one iterator collide and
	 * compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_iterInfo == null) ? 0 : _iterInfo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataIteratorImpl other = (DataIteratorImpl) obj;
		if (_iterInfo == null) {
			if (other._iterInfo != null)
				return false;
		} else if (!_iterInfo.equals(other._iterInfo))
			return false;
		return true;
	}
	
	public void reset(){
	}
	
	public WWorkbook getWorkbook(){
		return this.wb;
	}

}
