package com.torvevia.ds.excel.internal;

import com.bo.repo_proxy.serialization.SessionInfo;
import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.IteratorInfo;
import com.torvevia.ds.excel.IteratorSpec;
import com.torvevia.ds.excel.poi.AbstractSheet;
import com.torvevia.ds.excel.poi.WPasswordException;
import com.torvevia.ds.excel.poi.WWorkbook;
import com.torvevia.ds.excel.poi.XLSXWorkbook;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

/**
 * Handles a data source session: the opened workbook, the iterators
 * and the cached selection information.
 */
public class DataSourceSession {

	private static String EMPTY_STRING = "";
	private static String StandaloneSID="standalone";
	/**
	 * Created when the class loads, with no repository session info, and shared by every caller of
	 * getStandaloneSession.
	 */
	private static DataSourceSession StandaloneSession=new DataSourceSession(StandaloneSID,null);
	
	public static DataSourceSession getStandaloneSession() {
		return StandaloneSession;
	}
	
	/**
	 * Check whether the file path :
	 *  - it exists
	 *  - it is a file
	 *  - This does not check password or permission rights
	 * @param path
	 * @throws ExcelDataSourceException if a problem
	 */
	private static void checkFilePath(String path) throws ExcelDataSourceException {
		// check the path
		if(path == null || path.length() == 0) {		
			throw new ExcelDataSourceException("empty file path:" , ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_INVALID_FILE_PATH);
		}
		
		File f = new File(path);
		if(!(f.exists() && f.isFile())) {		
			throw new ExcelDataSourceException("file:'"+path+"' is not found", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_FILE_MISSING);
		}
	}

	/**
	 * The suffix check is case-sensitive, so ".XLSX" goes to the non-XLSX reader. A missing path
	 * is no .xlsx path.
	 */
	private static boolean isXlsxFile(String path) {
		if(path != null && path.endsWith(".xlsx") )
		{
			return true;
		}
		else 
			return false;
	}
	
	/**
	 * session id. Sess label
	 */
	private String sessId = null;


	/**
	 * The session information from the repository proxy
	 */
	private SessionInfo sInfoFromRepoProxy = null; //Might be null in standalone mode



	/**
	 * the original workbook.
	 */
	private WWorkbook wb = null;


	/**
	 * the workbook path (used for getting iterator as the file may have changed between the getStruct and 
	 * the getIterator()
	 */
	private String path = EMPTY_STRING;


	/**
	 * the collection of iterators for the session.
	 */
	private HashMap<Integer, DataIteratorImpl> iterators = null;

	/**
	 * The data source information (file path and other stuff)
	 */
	private IDataSourceInfo dsInfo = null;
	

	/**
	 * Information on selected range of document
	 */
	private CellSelectionInfo cellInfo = null;

	/**
	 * Selected sheet
	 */
	private AbstractSheet selSheet = null;

	/**
	 * @param id the session id
	 * @param sInfoFromRepoProxy the repository proxy session information, may be null
	 */
	public DataSourceSession(String id, SessionInfo sInfoFromRepoProxy) {
		this.sessId = id;
		iterators = new HashMap<Integer, DataIteratorImpl>();
		this.sInfoFromRepoProxy = sInfoFromRepoProxy;
	}

	/**
	 * return the session id
	 * @return the session id
	 */
	public String getId() {
		return sessId;
	}

	/**
	 * Release the session resources like the workbook
	 */
	public void close() throws ExcelDataSourceException {
		closeWorkbook();
	}

	private void closeWorkbook() throws ExcelDataSourceException {
		try {
			// Resetting path makes the next getWorkbook(path) reopen the file rather than reuse a
			// closed workbook.
			if (wb != null) {
				wb.close();
				if (selSheet != null) {
					selSheet.cleanUp();
					selSheet = null;
				}
				wb = null;
				path = EMPTY_STRING;
			}
		} catch (Throwable e) {
			TraceLog.Error(e, "unable to close the Workbook");
			throw new ExcelDataSourceException("unable to close the workbook", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_UNAVAILABLE_WORKBOOK);
		}
	}

	public void setWorkbook(WWorkbook wb) throws ExcelDataSourceException {
		// Setting the same instance again keeps it open. A different instance closes the previous
		// one first, unless an open iterator still reads it; closeIterator closes it then.
		if (this.wb != wb) {
			if (isReadByIterator(this.wb))
				this.wb = null;
			closeWorkbook();
			this.wb = wb;
		}
	}

	private boolean isReadByIterator(WWorkbook workbook) {
		synchronized(iterators) {
			for (DataIteratorImpl iter : iterators.values()) {
				if (iter.getWorkbook() == workbook)
					return true;
			}
		}
		return false;
	}

	public WWorkbook getWorkbook() {
		return wb;
	}	

	public WWorkbook getWorkbook(String path) throws ExcelDataSourceException {
		try {
			// Check if we must open the workbook, depending on whether it was previously opened or not
			if ((this.path.equals(path) && wb != null) == false) {
				//Check path. If file not found or something wrong, throw exception
				checkFilePath(path);

				if(isXlsxFile(path)){
					setWorkbook(XLSXWorkbook.getWorkbook(path));
				}
				else{				
					setWorkbook(WWorkbook.getWorkbook(path));
				}					

				// The path is recorded only after a successful open.
				this.path = path;
			}
			if(wb != null)
				return wb;
			else
				throw new Exception("the workbook has not been initialized yet" + " for the session '" + sessId +"'");
		} catch (WPasswordException e1) {
			TraceLog.Error("unable to open the workbook : it is secured: " + e1);
			throw new ExcelDataSourceException("unable to open the workbook: workbook secured", ErrorCodes.MAJOR_GET_STRUCTURE_ERROR, ErrorCodes.MINOR_SECURED_WORKBOOK);
		} catch (InvalidFormatException e1) {
			throw new ExcelDataSourceException("bad excel file format:", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_UNAVAILABLE_WORKBOOK);
		} catch (IOException e) {
			throw new ExcelDataSourceException(e.getMessage(), ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_INVALID_FILE_PATH);
		} catch (ExcelDataSourceException e) {
			throw e;
		} catch (Throwable e2) {
			TraceLog.Error(e2, "unable to retrieve the workbook");
			throw new ExcelDataSourceException("unable to retrieve the workbook", ErrorCodes.MAJOR_GET_INFO_ERROR, ErrorCodes.MINOR_UNAVAILABLE_WORKBOOK);
		}
	}

	public IteratorInfo createIterator(IteratorSpec spec) throws ExcelDataSourceException {
		DataIteratorImpl iter = null;
		// case of xlsx file
		if(isXlsxFile(spec.getInfo().getFilePath()))
			iter = new XLSXDataIteratorImpl(this, spec);
		else{
			// Any value containing "true" enables the multi-sheet iterator for non-XLSX files.
			String allSheetParam = spec.getInfo().getParam("AllSheet");
			//If multi-tab is activated
			if ( allSheetParam != null && allSheetParam.contains("true") )
			{
				iter = new MSheetXLSDataIteratorImpl(this, spec);
			}
			else
			{
				iter = new XLSDataIteratorImpl(this, spec);
			}
		}
		// open the iterator		
		iter.open();

		// put the iterator in relation the session and the iterator id
		synchronized(iterators) {
			iterators.put(iter.getIteratorId(), iter);
		}
		return iter.getIteratorInfo();
	}

	public DataIteratorImpl getIteratorById(int iterId) throws ExcelDataSourceException {
		DataIteratorImpl iter = null;
		synchronized(iterators) {
			iter = iterators.get(iterId);
			if(iter == null) {
				throw new ExcelDataSourceException("iterator (id="+iterId+") not found : it has been closed or never created" , 0, 0);		 //error: iterator not found
			}
		}
		return iter;
	}
	
	public void closeIterator(int iterId) throws ExcelDataSourceException {
		// Throws for an unknown id before anything is removed. The iterator's workbook is closed
		// only when it differs from the session's, which other iterators may still use.
		getIteratorById(iterId).close();
		DataIteratorImpl iter = null;
		synchronized(iterators) {
			iter = iterators.remove(iterId);
			if (iter != null && iter.getWorkbook() != null && iter.getWorkbook() != wb) {
				iter.getWorkbook().close();
			}
		}
	}
	
	void releaseStandaloneSessionResource() throws ExcelDataSourceException{
		// Only the standalone session releases its workbook here; for any other session this call
		// does nothing.
		if(this == StandaloneSession) {
			close();
		}
	}

	/**
	 * allow getting the data source information from the iterator
	 * @param dsInfo the data source information
	 */
	public void setDataSourceInfo(IDataSourceInfo dsInfo) {
		this.dsInfo = dsInfo;
	}

	/**
	 * the file path and other connections infos 
	 * @return the data source info
	 */
	public IDataSourceInfo getDataSourceInfo() {
		return dsInfo;
	}
	
	
	/**
	 * Allow storing the range information computed at creating the DS Structure, cached in session, to be reused at data retrieving
	 * @param cellInfo
	 */
	public void setCellSelectionInfo(CellSelectionInfo cellInfo) {
		this.cellInfo = cellInfo;
	}

	/**
	 * Gets the cached information (object names, position in the sheet)
	 * @return
	 */
	public CellSelectionInfo getCellSelectionInfo() {
		return cellInfo;
	}

	
	/**
	 * Allow setting the selected sheet for the data source selection. This sheet is computed when
	 * retrieving the columns and is kept in the session.
	 * @param selSheet the selected sheet
	 */
	public void setSelectedSheet(AbstractSheet selSheet) {
		this.selSheet = selSheet;
	}

	/**
	 * Gets the selected sheet by the ds structure computing
	 * @return the selected sheet
	 */
	public AbstractSheet getSelectedSheet() {
		return selSheet;
	}
	
	public String getSessionToken(){
		return sInfoFromRepoProxy!=null?sInfoFromRepoProxy.logonToken():null; //token might be null in standalone mode
	}

}
