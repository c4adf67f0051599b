/*
 * Copies an XLSXSheet and fills it from a separate thread, feeding the sheet XML to a
 * ChunkedSheetHandler. run holds the monitor of the inherited cols list for the whole parse and
 * notifies one waiter on it when it ends, whether or not the fill failed; exceptions are logged,
 * not thrown. chunkSize and firstRowAsNames must be set before the thread starts, because run
 * reads them.
 */
package com.torvevia.ds.excel.poi;

import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.internal.range.RangeInfo;
import com.torvevia.ds.excel.xlsxparsing.ChunkedSheetHandler;
import com.torvevia.ds.excel.xlsxparsing.XLSXCommon;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.util.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XLSXRunnableSheet extends XLSXSheet implements Runnable {
	private boolean isEnd = false;
	private int chunkSize;
	private boolean firstRowAsNames;
	/**
	 * Private and never changed in this class, so fillData parses a sheet even when the workbook
	 * lists it as hidden.
	 */
	private boolean showHiddenSheet = true;


	/**
	 * Takes the source sheet's name, ids, hidden rows and columns, first row and column names, but
	 * none of its cells.
	 */
	public XLSXRunnableSheet(XLSXSheet sheet) {
		super(sheet);
	}

	public void setChunkSize(int size) {
		this.chunkSize = size;
	}

	public void setFirstRowAsNames(boolean firstRowAsNames) {
		this.firstRowAsNames = firstRowAsNames;
	}

	/**
	 * Unlike the parent, this neither checks for existing data nor stores the range. The handler's
	 * "interrupted" SAXException ends the parse, and OK is set only if the stream was opened.
	 */
	public void fillData(RangeInfo rangeInfo, int chunkSize, int count, boolean firstRowAsNames, boolean enableTrimming) throws ExcelDataSourceException {
		XLSXWorkbook wb = getWorkbook();
		InputStream sheetInputStream = null;
		try {
			if (showHiddenSheet || !wb.getHiddenSheets().contains(getName())) {
				XMLReader parser = createThreadedSheetHandler(this, chunkSize, count, firstRowAsNames);
				if (parser != null) {
					sheetInputStream = wb.getReader().getSheet(getSheetRid());
					if (sheetInputStream != null) {
						parser.parse(new InputSource(sheetInputStream));
					}
				}
			}
		} catch (SAXException sax) {
			// The handler ends the parse with "interrupted" once the reader is stopped; any other
			// SAXException is a parse error.
			if (!"interrupted".equals(sax.getMessage())) {
				setStatus(FillStatus.FAILED);
				throw new ExcelDataSourceException(sax.getMessage(), ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_GET_CHUNK_ERROR);
			}
			if (sheetInputStream != null) {
				try {
					// Status becomes OK before the close. A parse that returns without throwing
					// leaves the status unchanged.
					setStatus(FillStatus.OK);
					sheetInputStream.close();
				} catch (IOException e) {
					throw new ExcelDataSourceException(e.getMessage(), ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_NO_AVAILABLE_WORKSHEETS);
				}
			}
		} catch (IOException e) {
			setStatus(FillStatus.FAILED);
			throw new ExcelDataSourceException(e.getMessage(), ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_GET_CHUNK_ERROR);
		} catch (Exception e2) {
			setStatus(FillStatus.FAILED);
			throw new ExcelDataSourceException(e2.getMessage(), ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_GET_CHUNK_ERROR);
		} finally {
			IOUtils.closeQuietly(sheetInputStream);
		}
	}

	public void run() {
		synchronized (cols) {
			try {
				// count is 0, and the range passed is whatever setRangeInfo last stored.
				fillData(getRangeInfo(), chunkSize, 0, firstRowAsNames, true);
			} catch (ExcelDataSourceException e) {
				TraceLog.Error(e, "fill sheet data with error");
			} catch (Exception e) {
				TraceLog.Error(e, "fill sheet data with error");
			} finally {
				// Wakes a thread waiting on cols, which can only proceed once this block releases
				// the monitor.
				cols.notify();
			}
		}
	}

	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}

	/**
	 * A plain flag here, unlike the parent, where isEnd is always true.
	 */
	public boolean isEnd() {
		return isEnd;
	}

	private static XMLReader createThreadedSheetHandler(XLSXRunnableSheet sheet, int chunkSize, int count, boolean firstRowAsNames) throws SAXException, ParserConfigurationException {
		XMLReader parser = XLSXCommon.createXMLReader();
		ChunkedSheetHandler sheetHandler = new ChunkedSheetHandler(sheet, chunkSize, count, firstRowAsNames);
		parser.setContentHandler(sheetHandler);
		return parser;
	}
}
