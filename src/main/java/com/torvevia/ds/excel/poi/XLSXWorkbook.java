/*
 * Opens an xlsx package read-only and parses its workbook part with a WorkbookHandler to learn the
 * sheets, hidden sheet names and defined names. It then serves the shared strings, styles and
 * XSSFReader that sheets and cells read. getWorkbook is the entry point: the constructor opens the
 * package and parseWorkbook reads it. An encrypted file raises WPasswordException, while other
 * failures close the workbook and surface as InvalidFormatException or IOException. close releases
 * the package first and then drops sheet, name and shared-string data.
 */
package com.torvevia.ds.excel.poi;

import com.torvevia.ds.excel.internal.range.RangeParser;
import com.torvevia.ds.excel.xlsxparsing.ReadOnlySharedStringsTable;
import com.torvevia.ds.excel.xlsxparsing.WorkbookHandler;
import com.torvevia.ds.excel.xlsxparsing.XLSXCommon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XLSXWorkbook extends WWorkbook{
	private final String filepath;
	private OPCPackage pkg;
	/**
	 * Workbook part stream, read once by parseWorkbook and closed in end.
	 */
	private InputStream wb;
	private ReadOnlySharedStringsTable sst;
	private StylesTable st;
	private XSSFReader reader;
	private List<String> hiddenSheets = new ArrayList<String>();
	/**
	 * Stays null until parseWorkbook; a LinkedHashMap keeps the handler's order.
	 */
	private Map<String, String> rangeNameToFormula = null;
	private List<XLSXSheet> sheets = new ArrayList<XLSXSheet>();


	public XLSXWorkbook(String path) {
		super(null);
		this.filepath = path;
		init();
	}

	/**
	 * Any failure releases the package and leaves pkg null, so parseWorkbook then throws and
	 * getWorkbook reports an invalid format.
	 */
	private void init() {
		try {
			pkg = OPCPackage.open(filepath, PackageAccess.READ);
			sst = new ReadOnlySharedStringsTable(pkg);
			reader = new XSSFReader(pkg);
			wb = reader.getWorkbookData();
			st = reader.getStylesTable();
		} catch (Exception e) {
			// revert closes the package without saving any change.
			if (pkg != null)
				pkg.revert();
			pkg = null;
		}
	}

	/**
	 * end runs first so the package and its streams are released before sheet data is cleared.
	 */
	public void close() {
		end();
		hiddenSheets.clear();

		for (XLSXSheet sheet : sheets) 
			sheet.cleanUp();
		sheets.clear();

		if (rangeNameToFormula != null){
			rangeNameToFormula.clear();
			rangeNameToFormula = null;
		}

		if (sst != null) {
			sst.clearSST();
			sst = null;
		}
	}

	private boolean isValid() {
		return pkg != null;
	}

	private void end() {
		// Already ended, or the package never opened.
		if (pkg == null)
			return;
		try {
			wb.close();
			wb = null;
			pkg.close();
			pkg = null;
			st = null;
			reader = null;
		} catch (IOException e) {
		}
	}

	private void parseWorkbook() throws SAXException, IOException, ParserConfigurationException {
		// A package that failed to open ends here, and getWorkbook turns this SAXException into
		// InvalidFormatException.
		if (!isValid()) {
			throw new SAXException("nothing  to be parsed");
		}

		XMLReader parser = XLSXCommon.createXMLReader();
		InputSource ins = new InputSource(wb);
		WorkbookHandler wbHandler = new WorkbookHandler();
		parser.setContentHandler(wbHandler);
		parser.parse(ins);

		for (XLSXSheet sheet : wbHandler.getAllSheets()) {
			// Each sheet gets this workbook so it can reach the reader, shared strings and styles.
			sheet.setWorkbook(this);
			this.getSheets().add(sheet);
		}
		List<String> hsheets = wbHandler.getHiddenSheets();
		hiddenSheets = new ArrayList<String>(hsheets);

		rangeNameToFormula = new LinkedHashMap<String, String>();
		for (String key : wbHandler.getRangeNames().keySet()) {
			rangeNameToFormula.put(key, wbHandler.getRangeNames().get(key));
		}
	}
	
	/**
	 * Position, in parse order, of the first sheet with exactly that name, or -1.
	 */
	public int getSheetIndex(String name) {
		int idx = 0;
		for (XLSXSheet sht : getSheets()) {
			if (sht.getName().equals(name))
				return idx;
			idx++;
		}

		return -1;
	}

	/**
	 * These three accessors return null after close.
	 */
	ReadOnlySharedStringsTable getSharedStringsTable() {
		return sst;
	}

	StylesTable getStylesTable() {
		return st;
	}

	XSSFReader getReader() {
		return reader;
	}

	private List<XLSXSheet> getSheets() {
		return sheets;
	}

	/**
	 * Encryption is reported as WPasswordException with the POI exception as its cause.
	 */
	public static XLSXWorkbook getWorkbook(String filePath) throws WPasswordException, InvalidFormatException,IOException {
		XLSXWorkbook workbook = null;

		try {
			workbook = new XLSXWorkbook(filePath);
			workbook.parseWorkbook();
			return workbook;
		} catch (SAXException e) {
			workbook.close();
			throw new InvalidFormatException("Invalid xlsx file format");
		} catch (EncryptedDocumentException eex) {
			WPasswordException excd = new WPasswordException(eex.getMessage());
			excd.initCause(eex);
			throw excd;
		} catch (IOException e) {
			workbook.close();
			throw e;
		} catch (Throwable ex) {
			if (workbook != null)
				workbook.close();
			throw new InvalidFormatException("Invalid xlsx file format");
		} 

	}

	/**
	 * Returns the first sheet with that name, or null, and refreshes its hidden flag from
	 * hiddenSheets on each lookup.
	 */
	private static XLSXSheet getSheet(XLSXWorkbook workbook, String name) {
		XLSXSheet result = null;

		for (XLSXSheet sheet : workbook.getSheets()) {
			if (!sheet.getName().equals(name)) 
				continue;

			result = sheet;
			setWrapperProperties(workbook, sheet);
			break;
		}

		return result;
	}

	private static void setWrapperProperties(XLSXWorkbook workbook, XLSXSheet sht) {
		sht.setHidden(workbook.getHiddenSheets().contains(sht.getName()));
	}

	public List<String> getHiddenSheets() {
		return hiddenSheets;
	}

	/**
	 * Names come back in the order the handler gave them. Only a map of exactly one name can be
	 * emptied by shouldSkipRangeName; with two or more, every name is returned.
	 */
	public String[] getRangeNames() {
		if (null == rangeNameToFormula)
			return new String[0];
		Set<String> keys = rangeNameToFormula.keySet();
		//a lone range name that should be skipped yields no names
		if(rangeNameToFormula.size()==1&&shouldSkipRangeName(keys.iterator().next())){
			return new String[0];
		}
		
		String[] names = new String[rangeNameToFormula.size()];
		int i = 0;
		for (String key : keys) {
			names[i++] = key;
		}
		return names;
	}

	public String[] getSheetNames() {
		String[] names = new String[sheets.size()];
		int i = 0;
		for (XLSXSheet sheet : sheets) {
			names[i++] = sheet.getName();
		}
		return names;
	}
	
	public String getRangeFormulaByName(String rangeName) {
		// Before parsing this gives RangeParser.EMPTY_STRING; after it, an unknown name gives
		// null.
		return null == rangeNameToFormula ? RangeParser.EMPTY_STRING : rangeNameToFormula.get(rangeName);
	}

	public AbstractSheet getSheet(String name) {
		return getSheet(this, name);
	}

}
