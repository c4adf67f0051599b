/*
 * Models one worksheet whose cells are loaded on demand by streaming its XML part through a SAX
 * SheetHandler into the per-column ColumnInfo list cols. fillData opens the part by relationship
 * id through the owning workbook's reader, so a workbook must be attached first. It skips the
 * parse when the same range is already loaded, and a changed range clears the columns and row and
 * column bounds before reparsing. getCell scans one column's cells for a row and returns a shared
 * empty sentinel when none matches.
 */
package com.torvevia.ds.excel.poi;

import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.internal.ColumnInfo;
import com.torvevia.ds.excel.internal.range.RangeInfo;
import com.torvevia.ds.excel.xlsxparsing.SheetHandler;
import com.torvevia.ds.excel.xlsxparsing.XLSXCommon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.util.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XLSXSheet extends AbstractSheet {
	private String rid;
	private String sheetId;
	private List<Integer> hiddenRows = new ArrayList<Integer>();
	private List<Integer> hiddenCols = new ArrayList<Integer>();
	private int lastRow;
	private FillStatus status = FillStatus.UNDEFINED;
	private boolean isFilled = false;
	private RangeInfo rangeInfo;

	protected boolean showHiddenSheet = true;
	/**
	 * Sentinel with no sheet that XLSXCell.isHidden recognises by identity.
	 */
	static XLSXCell HIDDENCELL = new XLSXCell(0, 0, null);
	/**
	 * Returned by getCell when no cell matches.
	 */
	private static XLSXCell EMPTYCELL = new XLSXCell(0, 0, null);
	/**
	 * -1 means not yet computed; getColumns caches its result here.
	 */
	private int lastCol = -1;
	/**
	 * 0 means unset, which initFirstRow relies on.
	 */
	protected int firstRow = 0;
	/**
	 * Also the monitor that XLSXRunnableSheet holds while filling and notifies when done.
	 */
	public final List<ColumnInfo> cols = new ArrayList<>();

	/**
	 * Column names are copied into new ColumnInfo objects without cells; the range, status and row
	 * count are not copied.
	 */
	protected XLSXSheet(XLSXSheet sheet) {
		super(sheet.getName(), sheet.getExcelWorkbook());
		this.rid = sheet.getSheetRid();
		this.sheetId = sheet.getSheetId();
		this.hiddenRows.addAll(sheet.getHiddenRows());
		this.hiddenCols.addAll(sheet.getHiddenCols());
		this.firstRow = sheet.firstRow;

		for (ColumnInfo col : sheet.cols) {
			ColumnInfo copy = new ColumnInfo(col.getIndex());
			copy.setName(col.getName());
			cols.add(copy);
		}
	}

	public XLSXSheet(String name, XLSXWorkbook workbook) {
		super(name, workbook);
	}

	/**
	 * The count is the highest column index plus one, so indices 0, 2 and 5 give 6. With no
	 * columns it caches 0, which holds until resetColInfo.
	 */
	public int getColumns() {
		if (lastCol < 0) {
			int maxRef = -1;
			for (ColumnInfo col : getColumnsInfo()) {
				if (maxRef < col.getIndex())
					maxRef = col.getIndex();
			}
			lastCol = maxRef + 1;
		}
		return lastCol;
	}

	public int getRows() {
		return lastRow;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public void setRows(int numRows) {
		this.lastRow = numRows;
	}

	public FillStatus getStatus() {
		return status;
	}

	protected void setStatus(FillStatus status) {
		this.status = status;
	}

	public List<Integer> getHiddenRows() {
		return hiddenRows;
	}

	public List<Integer> getHiddenCols() {
		return hiddenCols;
	}

	public boolean isColumnHidden(int col) {
		for (Integer integer : hiddenCols) {
			// Integer == int unboxes, so this compares values.
			if (integer == col) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rows are compared with the range's inclusive bounds. For rows 2 to 10, row 5 gets the full
	 * column count and row 11 gets 0, as does any row when no range is set.
	 */
	public int getColumns(int row) {
		if (rangeInfo != null) {
			if (row >= rangeInfo.getRowIndex1() && row <= rangeInfo.getRowIndex2()) {
				return getColumns();
			}
		} else {
			return 0;
		}
		
		return 0;
	}

	public XLSXWorkbook getWorkbook() {
		return (XLSXWorkbook) super.getExcelWorkbook();
	}

	public XLSXCell getCell(int col, int row) {
		// col is a list position, so it must be below cols.size() or get throws
		// IndexOutOfBoundsException.
		ColumnInfo column = getColumnsInfo().get(col);
		if (column != null) {
			for (XLSXCell cell : (List<XLSXCell>) (List) column.getCells()) {
				if (cell.getRow() == row)
					return cell;
			}
		}
		return EMPTYCELL;
	}

	public void setWorkbook(WWorkbook workbook) {
		super.setExcelWorkbook(workbook);
	}

	public void setRangeInfo(RangeInfo ri) {
		rangeInfo = ri;
	}

	/**
	 * Takes the larger of the range's first row plus one and firstRow: rowIndex1 4 with firstRow 0
	 * gives 5.
	 */
	public int getInitialFirstRow() {
		if (rangeInfo != null && rangeInfo.getRowIndex1() + 1 > firstRow)
			return rangeInfo.getRowIndex1() + 1;
		return firstRow;
	}

	public int getInitialLastRow() {
		return rangeInfo != null ? rangeInfo.getRowIndex2() + 1 : Integer.MAX_VALUE;
	}

	/**
	 * Only a call made while firstRow is still 0 takes effect; passing 0 leaves it open to the
	 * next call.
	 */
	public void initFirstRow(int index) {
		if (firstRow == 0)
			firstRow = index;
	}

	/**
	 * Equal ranges, or both null, count as filled when cols has data. When exactly one is null or
	 * they differ, the columns are reset and a parse is needed.
	 */
	private boolean isAlreadyFilled(RangeInfo ri) {
		if (ri != null && rangeInfo != null) {
			if (ri.equals(rangeInfo))
				return !cols.isEmpty();
			else {
				resetColInfo();
				return false;
			}
		} else if (rangeInfo == null && ri != null) {
			resetColInfo();
			return false;
		} else if (rangeInfo != null && ri == null) {
			resetColInfo();
			return false;
		} else
			return !cols.isEmpty();
	}

	private void resetColInfo() {
		cols.clear();
		firstRow = 0;
		lastRow = 0;
		lastCol = -1;
	}

	public void fillData(RangeInfo rangeInfo, int chunkSize, int count, boolean firstRowAsNames, boolean enableTrimming) throws ExcelDataSourceException {
		XLSXWorkbook wb = getWorkbook();
		InputStream sheetInputStream = null;
		try {
			if (showHiddenSheet || !wb.getHiddenSheets().contains(this.getName())) {
				XMLReader parser = null;
				// Must run before setRangeInfo, since it compares the requested range with the
				// stored one. When it reports filled, no parser is made and nothing is read.
				if (!isAlreadyFilled(rangeInfo)) {
					parser = createSheetHandler(this, chunkSize, count, firstRowAsNames);
				}
				setRangeInfo(rangeInfo);

				if (parser != null) {
					sheetInputStream = wb.getReader().getSheet(getSheetRid());
					if (sheetInputStream != null) {
						parser.parse(new InputSource(sheetInputStream));
					}
				}
			}
		} catch (SAXException sax) {
			// The handler stops the parse by throwing a SAXException with this message; only then
			// is the fill marked OK and filled. Any other SAXException is a parse error.
			final String FINISHED = "finished";
			if (FINISHED.equals(sax.getMessage())) {
				if (sheetInputStream != null) {
					try {
						setStatus(FillStatus.OK);
						sheetInputStream.close();
						isFilled = true;
					} catch (IOException e) {
						throw new ExcelDataSourceException(e.getMessage(), ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_NO_AVAILABLE_WORKSHEETS);
					}
				}
			} else {
				setStatus(FillStatus.FAILED);
				throw new ExcelDataSourceException(sax.getMessage(), ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_GET_CHUNK_ERROR);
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

	public void setSheetId(String id) {
		this.sheetId = id;
	}

	public void setSheetRid(String rId) {
		this.rid = rId;
	}

	public String getSheetId() {
		return sheetId;
	}

	public String getSheetRid() {
		return rid;
	}

	public List<ColumnInfo> getColumnsInfo() {
		return cols;
	}

	public RangeInfo getRangeInfo() {
		return rangeInfo;
	}

	private static XMLReader createSheetHandler(XLSXSheet sheet, int chunkSize, int count, boolean firstRowAsNames) throws SAXException, ParserConfigurationException {
		XMLReader parser = XLSXCommon.createXMLReader();
		SheetHandler sheetHandler = new SheetHandler(sheet, chunkSize, count, firstRowAsNames);
		parser.setContentHandler(sheetHandler);
		return parser;
	}

	public void cleanUp() {
		getHiddenRows().clear();
		getHiddenCols().clear();

		for (ColumnInfo col : getColumnsInfo()) {
			col.getCells().clear();
		}
	}

	public void setEnd(boolean isEnd) {
		// do nothing here, it is only for threaded sheet
	}

	/**
	 * Always true, as this sheet is complete once fillData returns.
	 */
	public boolean isEnd() {
		return true;
	}

	public boolean isFilled() {
		return isFilled;
	}

	public enum FillStatus {
		UNDEFINED, FAILED, OK
	}

}
