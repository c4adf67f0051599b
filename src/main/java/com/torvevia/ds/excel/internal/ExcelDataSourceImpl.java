/*
 * Serves the Excel data source operations to callers that identify a session by a byte-array name.
 * Each entry point decodes that name with StringHelper and resolves a DataSourceSession through
 * getSession: a named session comes from the shared ExcelFileAccessManager, and a null or empty
 * name gives the standalone session. getInfo lists a workbook's sheets and named ranges into an
 * IDataSourceInfo. getStructure samples the selected sheet or range into column objects. The
 * iterator methods forward to a DataIteratorImpl that the session finds by id. openSession is what
 * registers a named session, so a name only resolves after it, and getInfo and getStructure
 * release the session's standalone resources in their finally blocks.
 */
package com.torvevia.ds.excel.internal;

import com.bo.repo_proxy.RepoAccessException;
import com.torvevia.cdz_ext.AbstractExtension;
import com.torvevia.ds.excel.Chunk;
import com.torvevia.ds.excel.DataSourceParamIds;
import com.torvevia.ds.excel.DataSourceSpec;
import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.IDataSourceStructure;
import com.torvevia.ds.excel.IExcelDataSource;
import com.torvevia.ds.excel.IteratorInfo;
import com.torvevia.ds.excel.IteratorSpec;
import com.torvevia.ds.excel.RangeSelection;
import com.torvevia.ds.excel.internal.range.InternalRange;
import com.torvevia.ds.excel.internal.range.RangeParser;
import com.torvevia.ds.excel.poi.AbstractSheet;
import com.torvevia.ds.excel.poi.WWorkbook;
import com.torvevia.ds.excel.repoaccess.impl.ExcelFileAccessManager;
import com.sap.tracelog.TraceLog;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ExcelDataSourceImpl extends AbstractExtension implements IExcelDataSource {
	
	/**
	 * Stored as the DS_CUID value when a file-path spec still carries a DS_CUID parameter.
	 */
	private static String EMPTY_STRING = "";
	
	/**
	 * Shared by every instance and fetched once in the static initializer; it owns the named
	 * sessions that getSession, openSession and closeSession look up.
	 */
	private static ExcelFileAccessManager excelFileAccessManager;
	
	static{
		excelFileAccessManager = ExcelFileAccessManager.getInstance();
	}

	/**
	 * Accepts null so that finally blocks can call it even when getSession failed before the
	 * session variable was assigned.
	 */
	public static void releaseSessionResource(DataSourceSession session) throws ExcelDataSourceException{
		if (session != null)
			session.releaseStandaloneSessionResource();
	}
	/**
	 * Retrieves the session object related to the given session name
	 * 
	 * @param sessionName the session name
	 * @return the related session object if a session name is given, otherwise the standalone session
	 * @throws ExcelDataSourceException
	 */
	public static DataSourceSession getSession(String sessionName) throws ExcelDataSourceException{
		// An empty name is treated like null, so a failed name decoding in a caller, which leaves
		// the name null, quietly falls back to the standalone session.
		if (sessionName != null && sessionName.length() != 0)
			return excelFileAccessManager.retrieveSession(sessionName);
		else
			return DataSourceSession.getStandaloneSession();
	}

	/**
	 * Repository or encoding failures are traced and reach the caller as a session error.
	 */
	public byte[] openSession(byte []sessionNameBytes, int useCase) throws ExcelDataSourceException {		
		// The manager opens the session for the given use case, and its identifier is re-encoded
		// with StringHelper before it is returned to the caller.
		byte [] sessionId = null;
		
		try {
			String sessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
			sessionId = StringHelper.toCorbaByteArray(excelFileAccessManager.openDataSession(sessionName, useCase));
		} catch (RepoAccessException e) {		
			TraceLog.Error("Error during openSession on ReporProxy: " + e);
			throw new ExcelDataSourceException(e, "unable to open the repository session", ErrorCodes.MAJOR_SESSION_ERROR, ErrorCodes.MINOR_GENERIC);
		} catch (UnsupportedEncodingException e) {
			TraceLog.Error("Error during openSession: " + e);
			throw new ExcelDataSourceException(e, "unable to open the session", ErrorCodes.MAJOR_SESSION_ERROR, ErrorCodes.MINOR_GENERIC);
		}
		
		return sessionId;
	}

	/**
	 * An unknown name is only warned about. Any Throwable from decoding, close or release is
	 * traced and rethrown as an ExcelDataSourceException with both codes 0.
	 */
	public void closeSession(byte[] sessionNameBytes) throws ExcelDataSourceException {
		try {
			String sessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
			DataSourceSession ds = excelFileAccessManager.retrieveSession(sessionName);
			if(ds != null){
				try {
					ds.close();
				} finally {
					// Released even when close() throws, so the session does not stay registered.
					excelFileAccessManager.releaseSession(sessionName);
				}
			}
			else {
				TraceLog.Warning("the session '" + sessionName + "' is unknown. The session closing is skipped");
			}
		} catch (Throwable e) {
			TraceLog.Error(e, "Error closing session");
			throw new ExcelDataSourceException("unable to open the workbook", 0, 0);
		}
	} 
	

	/**
	 * The returned info holds the file path plus one WORKSHEETS.i parameter per sheet and one
	 * NAMED_RANGES.i parameter per named range.
	 */
	public IDataSourceInfo getInfo(byte[] sessionNameBytes, DataSourceSpec spec) throws ExcelDataSourceException {
		// name of the current session
		String currentSessionName = null;
		try {
			// A decoding failure is only traced, which leaves the name null and selects the
			// standalone session below.
			currentSessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
		} catch (UnsupportedEncodingException e) {
			TraceLog.Error("Error during getInfo: " + e);
		}
		
		long chronoStart = System.currentTimeMillis();
		TraceLog.M("ExcelDataSourceImpl.getInfo");

		// a DataSourceSession lets the manager isolate different sessions
		DataSourceSession session = null;
		try {			
			String filePath = null;
			session = getSession(currentSessionName);
			String cuid = null;
			
			IDataSourceInfo ds = null;
			cuid = spec.getCuid();
			
			// A non-empty cuid means the info comes from the repository through the manager.
			// Otherwise it is built from the spec's file path, and that step throws when no path
			// is given.
			if (cuid != null && cuid.length() > 0){ //case: from the repository
				ds = excelFileAccessManager.getExcelDataSourceInfo(currentSessionName, spec.getCuid());	
			} else {
				ds = fillSystemFileSessionDSInfo(spec, session);
			}
			// The path is read back from the info in both cases, so the repository case and the
			// file case open the workbook the same way.
			filePath = ds.getParam(DataSourceParamIds.DS_FILE_PATH);
			
			// open the workbook			
			TraceLog.M("opening the workbook");
			WWorkbook workbook = null;
			
			try{
				workbook = session.getWorkbook(filePath);
			} catch(ExcelDataSourceException ede){
				TraceLog.Error("ExcelDataSourceException: " + ede);
				throw ede;
			} catch(Throwable e){
				TraceLog.Error(e,"unable to open the workbook");
				throw new ExcelDataSourceException("unable to open the workbook", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_UNAVAILABLE_WORKBOOK);
			}
					
			// retrieves the sheetnames
			TraceLog.M("retrieving the sheets");
			try{
				String sheetnames[] = workbook.getSheetNames();
				int count = 0;
				if ( sheetnames != null ) {			
					// The key suffix is the position in the workbook's name array: for sheets
					// "Data" and "Notes" this adds WORKSHEETS.0=Data and WORKSHEETS.1=Notes.
					// Hidden and protected sheets are listed as well.
					for ( int i=0; i<sheetnames.length; i++ ) {				
						AbstractSheet sheet = workbook.getSheet(sheetnames[i]);
						
						// hidden or protected sheets are only traced
						if ( sheet.isHidden() || sheet.isProtected() ) {
							TraceLog.M("sheet '" + sheetnames[i] + "' is hidden or protected.");
						}
						
						// add the sheetname :							
						TraceLog.M("adding '" + sheetnames[i] + "'");
						ds.addParam(DataSourceParamIds.WORKSHEETS + "." + i, sheetnames[i]);
						
						// increment the counter
						count++;
					}
				}
				// count equals the number of names, so a null or empty array raises the no-sheets
				// error. The catch just below rethrows it unchanged.
				if(count==0){
					throw new ExcelDataSourceException("no sheets available", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_NO_AVAILABLE_WORKSHEETS);
				}
			} catch(ExcelDataSourceException ede){
				TraceLog.Error("ExcelDataSourceException: " + ede);
				throw ede;
			} catch(Throwable e){
				TraceLog.Error(e,"unable to retrieve the sheets from the workbook");
				throw new ExcelDataSourceException("unable to retrieve the sheets from the workbook", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_INVALID_WORKSHEETS);
			}
	
			// retrieves the named ranges :
			TraceLog.M("retrieving the named ranges");
			try{
				String ranges[] = workbook.getRangeNames();
				// Named ranges are optional: a null or empty array adds nothing and is not an
				// error.
				if ( ranges != null ) {			
					for ( int i=0; i<ranges.length; i++ ) {
						// add the named range :
						TraceLog.M("adding '" + ranges[i] + "'");
						ds.addParam(DataSourceParamIds.NAMED_RANGES + "." + i, ranges[i]);
					}
				}
			} catch(Throwable e){
				TraceLog.Error(e,"unable to retrive the named range from the workbook");
				throw new ExcelDataSourceException("unable to retrive the named range from the workbook", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_INVALID_NAMED_RANGES);
			}
			return ds;
		} catch (ExcelDataSourceException e) {
			TraceLog.Error("unable to retrieve the info from the workbook: " + e);
			throw e;
		} catch(Throwable e){
			TraceLog.Error(e,"unable to retrieve the info from the workbook");
			throw new ExcelDataSourceException(e, "unable to retrieve the info from the workbook", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_GENERIC);
		} finally {
			// Runs on success and on failure, so the standalone resources are released even when
			// the info could not be built.
			releaseSessionResource(session);
			long chronoStop = System.currentTimeMillis();
			long chronoMS = chronoStop - chronoStart;
			TraceLog.M("ExcelDataSourceImpl.getInfo (" + chronoMS + " ms)");
		}
	}
	
	public IDataSourceStructure getStructure(byte[] sessionNameBytes, IDataSourceInfo di) throws ExcelDataSourceException {
		// Delegates with detailed set to false.
		return getStructure(sessionNameBytes, di, false);
	}


	public IDataSourceStructure getStructure(byte[] sessionNameBytes, IDataSourceInfo di, boolean detailed) throws ExcelDataSourceException {
		String currentSessionName = null;
		
		try {
			currentSessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
		} catch (UnsupportedEncodingException e) {
			TraceLog.Error("Error during getStructure: " + e);
		}
		
		
		long chronoStart = System.currentTimeMillis();
		TraceLog.M("ExcelDataSourceImpl.getStructure");

		DataSourceSession session = null;
		try {
			// Checked before any session is obtained, so the finally block sees a null session and
			// the release is skipped.
			if (di == null) {
				throw new ExcelDataSourceException("invalid DataSourceInfo", ErrorCodes.MAJOR_GET_STRUCTURE_ERROR, ErrorCodes.MINOR_GENERIC);
			}
			session = getSession(currentSessionName);
			
			TraceLog.M("session is defined");

			// -------------------------------
			TraceLog.M("input parameters for the structure definition :");
			traceDSParams(di);
			
			// di must be a DataSourceInfoImpl. Any other implementation fails the cast, and the
			// generic catch wraps that failure.
			DataSourceStructureImpl ds = new DataSourceStructureImpl((DataSourceInfoImpl) di);
			
			RangeSelection rangeSelection = di.getRangeSelection();
			// -------------------------------

			String filePath = di.getFilePath();			
			TraceLog.M("opening '" + filePath + "'...");
			
			WWorkbook workbook = null;
			try{
				workbook = session.getWorkbook(filePath);
			} catch(ExcelDataSourceException ede){
				TraceLog.Error("ExcelDataSourceException: " + ede);
				throw ede;
			} catch(Throwable e){
				TraceLog.Error(e,"unable to open the workbook");
				throw new ExcelDataSourceException("unable to open the workbook", ErrorCodes.MAJOR_GET_STRUCTURE_ERROR, ErrorCodes.MINOR_UNAVAILABLE_WORKBOOK);
			}
			
			// -------------------------------

			// parse the selected range; a named range is resolved to its formula first
			InternalRange rangeFromSel = rangeData2InternalRange(rangeSelection.getSelectionMode(),((rangeSelection.getSelectionMode() == DataSourceParamIds.NAMED_RANGE_SELECTION_MODE_FLAG) ? workbook.getRangeFormulaByName(rangeSelection.getSelectedRange()) : rangeSelection.getSelectedRange()));
			
			ColumnSampler sampler = new ColumnSampler(session, rangeSelection, di);

			// -------------------------------
			if(rangeFromSel != null && rangeFromSel.getSheetName() != null && rangeFromSel.getSheetName().length() > 0){
				AbstractSheet sheet = workbook.getSheet(rangeFromSel.getSheetName());
				
				if ( sheet == null ) {
					throw new ExcelDataSourceException("invalid sheetname in named range '" + di.getSelectedSheetName() + "'", ErrorCodes.MAJOR_GET_STRUCTURE_ERROR, ErrorCodes.MINOR_INVALID_NAMED_RANGES);
				}
				
				// fill the cell buffer with the range info
				sheet.fillData(InternalRange.toRangeInfo(rangeFromSel, sheet), ColumnSampler.SAMPLE_SIZE, 0, di.isFirstRawAsObjectNames(), false);
			} else {
				// Without a sheet in the range, a non-empty selected sheet name is required.
				if(di.getSelectedSheetName() == null || di.getSelectedSheetName().length() == 0){
					throw new ExcelDataSourceException("invalid sheetname", ErrorCodes.MAJOR_GET_STRUCTURE_ERROR, ErrorCodes.MINOR_INVALID_SELECTED_WORKSHEET_NAME);
				}
				
				TraceLog.M("looking for the sheet '" + di.getSelectedSheetName() + "'");
				AbstractSheet sheet = workbook.getSheet(di.getSelectedSheetName());
				
				if(sheet == null){
					throw new ExcelDataSourceException("invalid sheetname '" + di.getSelectedSheetName() + "'", ErrorCodes.MAJOR_GET_STRUCTURE_ERROR, ErrorCodes.MINOR_INVALID_SELECTED_WORKSHEET_NAME);
				}
				// fill the cell buffer
				sheet.fillData((rangeFromSel != null) ? InternalRange.toRangeInfo(rangeFromSel, sheet) : null, ColumnSampler.SAMPLE_SIZE, 0, di.isFirstRawAsObjectNames(), false);
			}

			// -------------------------------

			TraceLog.M("getting the sampling");
			
			Collection<ColumnInfo> columns = null;
			
			try{
				// Columns are computed with the default sampling mode, restricted to the parsed
				// range, which is null when the whole sheet is selected.
				columns = sampler.computeColumns(ColumnSampler.DEFAULT_SAMPLING_MODE, rangeFromSel);
			} catch(ExcelDataSourceException ede){
				TraceLog.Error("ExcelDataSourceException: " + ede);
				throw ede;
			} catch(Throwable e){
				TraceLog.Error(e,"unable to compute the column definitions and data sampling");
				throw new ExcelDataSourceException(e,"unable to compute the column definitions and data sampling", ErrorCodes.MAJOR_GET_STRUCTURE_ERROR, ErrorCodes.MINOR_COLUMN_SAMPLING_ERROR);
			}

			// -------------------------------

			TraceLog.M("defining the DS object from the sampling");
			Iterator<ColumnInfo> it = columns.iterator();
			
			// Each ColumnInfo becomes one ObjectInfoImpl, added in the collection's iteration
			// order. The detailed flag is forwarded to populate.
			while (it.hasNext()) {
				ColumnInfo ci = it.next();
				ObjectInfoImpl oi = new ObjectInfoImpl();
				oi.populate(ci, di, detailed);  
				TraceLog.M("adding object " + oi.getName());
				ds.addObject(oi);
			}
			TraceLog.M("structure computed");
			// Clears the session's cell selection info. This line is only reached when the
			// structure was built.
			session.setCellSelectionInfo(null);
			
			return ds;
			
		}  catch (ExcelDataSourceException e) {
			TraceLog.Error("unable to define the structure from the IDataSourceInfo object: " + e);
			throw e;
		} catch(Throwable e){
			TraceLog.Error(e,"unable to define the structure from the IDataSourceInfo object");
			throw new ExcelDataSourceException(e, "", 0, 0);
		} finally {
			releaseSessionResource(session);
			long chronoStop = System.currentTimeMillis();
			long chronoMS = chronoStop - chronoStart;
			TraceLog.M("ExcelDataSourceImpl.getStructure (" + chronoMS + " ms)");
		}
	}

	/**
	 * No exception mapping is done here: failures of the session lookup or of iterator creation
	 * reach the caller unchanged, and only the timing trace is guaranteed.
	 */
	public IteratorInfo createIterator(byte[] sessionNameBytes, IteratorSpec is) throws ExcelDataSourceException {
		long chronoStart = System.currentTimeMillis();
		TraceLog.M("ExcelDataSourceImpl.createIterator");
		String currentSessionName = null;
		try {
			currentSessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
		} catch (UnsupportedEncodingException e) {
			TraceLog.Error("Error during createIterator: " + e);
		}
		
		DataSourceSession ds = null;
		try {
			ds = getSession(currentSessionName);
			return ds.createIterator(is);
		} 
		finally {
				long chronoStop = System.currentTimeMillis();
				long chronoMS = chronoStop - chronoStart;
				TraceLog.M("ExcelDataSourceImpl.createIterator (" + chronoMS + " ms)");
			}
	}
	
	/**
	 * Takes an already decoded String name. The byte-array iterator methods below decode first and
	 * then come through here.
	 */
	public DataIteratorImpl getIteratorById(String sessionName, int iteratorId) throws ExcelDataSourceException {
		long chronoStart = System.currentTimeMillis();
		TraceLog.M("ExcelDataSourceImpl.getIteratorById");
		
		DataSourceSession ds = null;
		try {
			ds = getSession(sessionName);
			return ds.getIteratorById(iteratorId);
		} 
		finally {
				long chronoStop = System.currentTimeMillis();
				long chronoMS = chronoStop - chronoStart;
				TraceLog.M("ExcelDataSourceImpl.getIteratorById (" + chronoMS + " ms)");
			}
	}

	/**
	 * Closes the iterator and then the session itself. The session is not released from the
	 * manager, which only closeSession does.
	 */
	public void close(byte[] sessionNameBytes, int iteratorId) throws ExcelDataSourceException {
		long chronoStart = System.currentTimeMillis();
		TraceLog.M("ExcelDataSourceImpl.close");
		
		String currentSessionName = null;
		try {
			currentSessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
		} catch (UnsupportedEncodingException e) {
			TraceLog.Error("Error during close: " + e);
		}
		
		try {
			DataSourceSession session = getSession(currentSessionName);
			// Guards against a manager lookup that finds no session for the name.
			if(session!=null){
				session.closeIterator(iteratorId);
				session.close();
			}
			
		} finally {
				long chronoStop = System.currentTimeMillis();
				long chronoMS = chronoStop - chronoStart;
				TraceLog.M("ExcelDataSourceImpl.close (" + chronoMS + " ms)");
			}
	}

	public boolean isOpen(byte[] sessionNameBytes, int iteratorId) throws ExcelDataSourceException {
		long chronoStart = System.currentTimeMillis();
		TraceLog.M("ExcelDataSourceImpl.isOpen");
		
		String currentSessionName = null;
		try {
			currentSessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
		} catch (UnsupportedEncodingException e) {
			TraceLog.Error("Error during isOpen: " + e);
		}
		
		try {
			// The open state is read from the iterator that the session finds by id.
			DataIteratorImpl iter = getIteratorById(currentSessionName, iteratorId);
			return iter.isOpen();
		} 
		finally {
				long chronoStop = System.currentTimeMillis();
				long chronoMS = chronoStop - chronoStart;
				TraceLog.M("ExcelDataSourceImpl.isOpen (" + chronoMS + " ms)");
			}		
	}

	public void setChunkSize(byte[] sessionNameBytes, int iteratorID, int chunkSize) throws ExcelDataSourceException {
		long chronoStart = System.currentTimeMillis();
		TraceLog.M("ExcelDataSourceImpl.setChunkSize");
		
		String currentSessionName = null;
		try {
			currentSessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
		} catch (UnsupportedEncodingException e) {
			TraceLog.Error("Error during setChunkSize: " + e);
		}
		
				
		try {
			DataIteratorImpl iter = getIteratorById(currentSessionName, iteratorID);
			// The size is applied directly to the iterator, which then uses it for the chunks it
			// builds.
			iter.setChunkSize(chunkSize);
		} 
		finally {
				long chronoStop = System.currentTimeMillis();
				long chronoMS = chronoStop - chronoStart;
				TraceLog.M("ExcelDataSourceImpl.setChunkSize (" + chronoMS + " ms)");
			}
	}

	public int getChunkSize(byte[] sessionNameBytes, int iteratorID) throws ExcelDataSourceException {
		long chronoStart = System.currentTimeMillis();
		TraceLog.M("ExcelDataSourceImpl.setChunkSize");
		
		String currentSessionName = null;
		try {
			currentSessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
		} catch (UnsupportedEncodingException e) {
			TraceLog.Error("Error during getChunkSize: " + e);
		}
		
		try {
			DataIteratorImpl iter = getIteratorById(currentSessionName, iteratorID);
			// Returns the iterator's current chunk size.
			return iter.getChunkSize();
		} 
		finally {
				long chronoStop = System.currentTimeMillis();
				long chronoMS = chronoStop - chronoStart;
				TraceLog.M("ExcelDataSourceImpl.getChunkSize (" + chronoMS + " ms)");
			}
	}

	public Chunk getNextChunk(byte[] sessionNameBytes, int iteratorId) throws ExcelDataSourceException {
		long chronoStart = System.currentTimeMillis();
		TraceLog.M("ExcelDataSourceImpl.getNextChunk");
		
		String currentSessionName = null;
		try {
			currentSessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
		} catch (UnsupportedEncodingException e) {
			TraceLog.Error("Error during getNextChunk: " + e);
		}
		
		try {
			DataIteratorImpl iter = getIteratorById(currentSessionName, iteratorId);
			// Chunk building, and the wrapping of its errors, is done by the iterator itself.
			return iter.getNextChunk();
		} 
		finally {
				long chronoStop = System.currentTimeMillis();
				long chronoMS = chronoStop - chronoStart;
				TraceLog.M("ExcelDataSourceImpl.getNextChunk (" + chronoMS + " ms)");
			}
	}

	public boolean hasNextChunk(byte[] sessionNameBytes, int iteratorId) throws ExcelDataSourceException {
		long chronoStart = System.currentTimeMillis();
		TraceLog.M("ExcelDataSourceImpl.hasNextChunk");
		
		String currentSessionName = null;
		try {
			currentSessionName = StringHelper.fromCorbaByteArray(sessionNameBytes);
		} catch (UnsupportedEncodingException e) {
			TraceLog.Error("Error during hasNextChunk: " + e);
		}
				
		try {
			DataIteratorImpl iter = getIteratorById(currentSessionName, iteratorId);
			// The answer comes from the iterator's own end-of-data state.
			return iter.hasNextChunk();
		} 
		finally {
				long chronoStop = System.currentTimeMillis();
				long chronoMS = chronoStop - chronoStart;
				TraceLog.M("ExcelDataSourceImpl.hasNextChunk (" + chronoMS + " ms)");
			}
	}
	
	
	/**
	 * Creates a new DataSource object from the connection associated to the session
	 * 
	 * @param spec the data source specification
	 * @param session current session
	 * @return the new DataSource object
	 * @throws ExcelDataSourceException
	 */
	private IDataSourceInfo fillSystemFileSessionDSInfo(DataSourceSpec spec, DataSourceSession session) throws ExcelDataSourceException
	{
		// Builds an info with an empty name for the file-system case. DS_FILE_PATH is required,
		// the temporary path is copied only when non-empty, and the info is stored on the session.
		String filePath = spec.getParam(DataSourceParamIds.DS_FILE_PATH);
		IDataSourceInfo ds = null;
		if(filePath != null && filePath.length() > 0)
		{			
			ds = new DataSourceInfoImpl("");
			
			//DataSource parameters required for getInfo method	 
			ds.addParam(DataSourceParamIds.DS_FILE_PATH, filePath);
			
			String tmp = spec.getParam(DataSourceParamIds.DS_TMP_FILE_PATH);
			if(tmp != null && tmp.length() > 0)
				ds.addParam(DataSourceParamIds.DS_TMP_FILE_PATH, spec.getParam(DataSourceParamIds.DS_TMP_FILE_PATH));
				
			// Only the presence of DS_CUID is kept, as an empty string, because this path is the
			// non-repository one.
			if(spec.getParam(DataSourceParamIds.DS_CUID) != null)
				ds.addParam(DataSourceParamIds.DS_CUID, EMPTY_STRING);
			
			session.setDataSourceInfo(ds);
		}
		else
		{
			TraceLog.Error("Non excel file path: " + filePath);
			throw new ExcelDataSourceException("No excel data connection info", 0, 0);
		}
		
		return ds;
	}

	/**
	 * Parses the range string and return an InternalRange object built from the parameters selectionMode & rangeFormula
	 * 
	 * @param selectionMode the range selection mode
	 * @param rangeFormula the range formula or freehand range
	 * @return the parsed range, or null when the whole sheet is selected
	 */
	public static InternalRange rangeData2InternalRange(int selectionMode, String rangeFormula) throws Exception{
		// Example: FREEHAND mode parses its string with parseFreehandRange, NAMED mode parses a
		// formula already resolved by the caller, and ALL_CELLS returns null. UNDEFINED and
		// unknown modes throw a plain Exception.
		InternalRange irange = null;

		switch(selectionMode){
		case DataSourceParamIds.UNDEFINED_SELECTION_MODE_FLAG:
			throw new Exception("invalid range selection mode");
		case DataSourceParamIds.ALL_CELLS_SELECTION_MODE_FLAG:
			// whole sheet: no range
			break;
		case DataSourceParamIds.NAMED_RANGE_SELECTION_MODE_FLAG:			
			irange = RangeParser.parseRangeFormula(rangeFormula);
			break;
		case DataSourceParamIds.FREEHAND_RANGE_SELECTION_MODE_FLAG:
			irange = RangeParser.parseFreehandRange(rangeFormula);
			break;
		default:
			throw new Exception("unsupported range selection mode");
		}

		return irange;
	}

	
	/**
	 * Writes each info parameter to the trace as key and value, preceded by the parameter count.
	 */
	private void traceDSParams(IDataSourceInfo ds){
		Map<String,String> params = ds.getParams();
		TraceLog.M("ds parameters  (count = " + params.size() + ")");
		Iterator<Entry<String, String>> it = params.entrySet().iterator();
		while(it.hasNext()){
			Entry<String, String> e = it.next();
			String key = e.getKey();
			String value = e.getValue();
			TraceLog.M("- '" + key + "' = '" + value + "'");
		}
	}
	
}
