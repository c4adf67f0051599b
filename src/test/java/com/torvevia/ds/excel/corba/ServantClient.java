/*
 * Holds the servant, admin bean and client info that one test uses, and offers the calls the tests
 * repeat. These are opening a session, asking for info by one param, adding a selection to info,
 * building an iterator from a structure, and turning chunks and structures into strings. Its
 * static helpers write the workbooks the tests read, including an encrypted one. Names and values
 * cross the servant as UTF-8 bytes, through bytes and string.
 */
package com.torvevia.ds.excel.corba;

import com.torvevia.ds.excel.DataSourceParamIds;
import com.torvevia.ds.excel.internal.ExcelDataSourceImpl;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionClientInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionMgmtException;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.ColumnInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DSObjectInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DSParam;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DSSpec;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataChunk;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataIteratorSpec;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataSourceInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataSourceStructure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The host's part in the tests: a servant joined to the extension as the example joins them, the
 * calls a client makes, and the workbooks the tests read.
 */
class ServantClient
{
	final ExcelDataSourceServant servant = new ExcelDataSourceServant();
	/**
	 * Kept as a field so tests can change its timeouts after it has been set on the servant.
	 */
	final ExcelDataSourceAdminBean adminBean = new ExcelDataSourceAdminBean();
	final ExtensionClientInfo client = new ExtensionClientInfo();

	ServantClient(String clientId)
	{
		servant.setExtensionPojo(new ExcelDataSourceImpl());
		servant.setExcelDataSourceAdminBean(adminBean);
		client.clientId = bytes(clientId);
		// The client session id is the client id plus -session; the cleanup test passes exactly
		// these two back.
		client.sessionId = bytes(clientId + "-session");
	}

	/**
	 * Sheet Sales: Region, Amount, Day (date-formatted numbers), Paid (booleans) and Code
	 * (numbers formatted as text) over 5 rows; sheet Other: Region, Amount over 3 rows; named
	 * ranges Amounts (one area, the header and 3 rows) and Split (three areas).
	 */
	static File writeWorkbook(File folder, String name, boolean xlsx) throws Exception
	{
		Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
		CellStyle date = wb.createCellStyle();
		date.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
		CellStyle text = wb.createCellStyle();
		// @ is the text format, so Code holds numbers shown as text.
		text.setDataFormat(wb.createDataFormat().getFormat("@"));
		Sheet sales = wb.createSheet("Sales");
		addRow(sales, "Region", "Amount", "Day", "Paid", "Code");
		String[] regions = { "North", "South", "East", "West", "Centre" };
		for (int i = 0; i < regions.length; i++)
		{
			Row row = sales.createRow(i + 1);
			row.createCell(0).setCellValue(regions[i]);
			// Amounts step by 10.5, from 10.5 in the first row to 52.5 in the fifth.
			row.createCell(1).setCellValue(10.5 * (i + 1));
			// The 5th of months 0 to 4, since Calendar counts months from zero.
			row.createCell(2).setCellValue(new GregorianCalendar(2024, i, 5).getTime());
			row.getCell(2).setCellStyle(date);
			// Every row is paid except the second, South.
			row.createCell(3).setCellValue(i != 1);
			row.createCell(4).setCellValue(101 + i);
			row.getCell(4).setCellStyle(text);
		}
		Sheet other = wb.createSheet("Other");
		addRow(other, "Region", "Amount");
		addRow(other, "West", 5.0);
		addRow(other, "Central", 6.0);
		addRow(other, "Coast", 7.0);
		Name amounts = wb.createName();
		amounts.setNameName("Amounts");
		amounts.setRefersToFormula("Sales!$A$1:$B$4");
		Name split = wb.createName();
		split.setNameName("Split");
		// Three separate areas, which the failure test expects to be refused as not continuous.
		split.setRefersToFormula("Sales!$A$1:$A$2,Sales!$C$1:$C$2,Sales!$D$1:$D$2");
		return write(wb, new File(folder, name + (xlsx ? ".xlsx" : ".xls")));
	}

	static File writeSecuredWorkbook(File folder) throws Exception
	{
		HSSFWorkbook wb = new HSSFWorkbook();
		addRow(wb.createSheet("Secret"), "Value", 1.0);
		// POI keeps this password for the current thread and uses it when writing an xls. It is
		// cleared in finally so later books written on this thread are not encrypted.
		Biff8EncryptionKey.setCurrentUserPassword("secret");
		try
		{
			return write(wb, new File(folder, "secured.xls"));
		}
		finally
		{
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
	}

	static void addRow(Sheet sheet, Object... values)
	{
		// The count of existing rows is used as the new row index. That is the next index only
		// while rows are filled from 0 without gaps, as in every use here.
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; i++)
		{
			// Any value that is not a String must be a Double, or the cast throws
			// ClassCastException; so callers write 1.0, not 1.
			if (values[i] instanceof String)
				row.createCell(i).setCellValue((String) values[i]);
			else
				row.createCell(i).setCellValue((Double) values[i]);
		}
	}

	static File write(Workbook wb, File file) throws Exception
	{
		OutputStream out = new FileOutputStream(file);
		try
		{
			wb.write(out);
		}
		finally
		{
			// Closed in finally, so the file is released even when writing fails.
			out.close();
		}
		return file;
	}

	byte[] openSession(String token) throws ExtensionMgmtException
	{
		// Returns the new session id for the given logon token.
		return servant.openSessionEx(client, bytes(token), 0);
	}

	DataSourceInfo getInfo(byte[] sessionId, String paramName, String value) throws ExtensionMgmtException
	{
		// Asks for info on a workbook named by a single param, a file path or a cuid.
		DSSpec spec = new DSSpec();
		spec.id = bytes("");
		spec.type = bytes("EXCEL");
		spec.params = new DSParam[] { param(paramName, value) };
		return servant.getInfo(sessionId, spec);
	}

	/** The workbook's info with a selection added: sheet, then mode, range and header flag. */
	DataSourceInfo select(byte[] sessionId, File workbook, String... selection) throws ExtensionMgmtException
	{
		DataSourceInfo info = getInfo(sessionId, DataSourceParamIds.DS_FILE_PATH, workbook.getPath());
		// selection must hold four values in this order. All four are appended even when empty, as
		// the range is in whole-sheet mode.
		return with(info, DataSourceParamIds.SELECTED_WORKSHEET_NAME, selection[0],
				DataSourceParamIds.RANGE_MODE_SELECTION, selection[1],
				DataSourceParamIds.SELECTED_RANGE, selection[2],
				DataSourceParamIds.FIRST_RAW_AS_OBJECT_NAMES, selection[3]);
	}

	static DataSourceInfo with(DataSourceInfo info, String... namesAndValues)
	{
		// Appends the pairs to the info's params in place and returns the same info. Earlier
		// params are kept, so a name may appear twice. An odd count throws
		// ArrayIndexOutOfBoundsException on the unpaired last name.
		List<DSParam> params = new ArrayList<DSParam>(Arrays.asList(info.params));
		for (int i = 0; i < namesAndValues.length; i += 2)
			params.add(param(namesAndValues[i], namesAndValues[i + 1]));
		info.params = params.toArray(new DSParam[0]);
		return info;
	}

	static String param(DataSourceInfo info, String name)
	{
		// The first param with the name wins; null when none matches.
		for (DSParam p : info.params)
			if (string(p.name).equals(name))
				return string(p.value);
		return null;
	}

	int createIterator(byte[] sessionId, DataSourceInfo info, DataSourceStructure structure, int chunkSize)
			throws ExtensionMgmtException
	{
		DataIteratorSpec spec = new DataIteratorSpec();
		spec.info = info;
		spec.chunkSize = chunkSize;
		// One column entry per structure object, keyed by its orderIndex, so every object reported
		// is read.
		spec.colInfoList = new ColumnInfo[structure.objects.length];
		for (int i = 0; i < structure.objects.length; i++)
		{
			spec.colInfoList[i] = new ColumnInfo();
			spec.colInfoList[i].colIndex = structure.objects[i].orderIndex;
			spec.colInfoList[i].type = structure.objects[i].type;
		}
		return servant.createIterator(client, sessionId, spec).iteratorId;
	}

	static List<List<String>> rows(DataChunk chunk)
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		// Each row decoded from UTF-8; a chunk with no rows gives an empty list.
		for (byte[][] row : chunk.data)
		{
			List<String> values = new ArrayList<String>();
			for (byte[] value : row)
				values.add(string(value));
			rows.add(values);
		}
		return rows;
	}

	/** Each object as name:type:qualification:samples. */
	static List<String> describe(DataSourceStructure structure)
	{
		List<String> objects = new ArrayList<String>();
		for (DSObjectInfo o : structure.objects)
		{
			List<String> samples = new ArrayList<String>();
			for (byte[] item : o.dataItems)
				samples.add(string(item));
			// Type and qualification are printed as raw numbers.
			objects.add(string(o.name) + ":" + o.type + ":" + o.qualification + ":" + samples);
		}
		return objects;
	}

	static DSParam param(String name, String value)
	{
		DSParam p = new DSParam();
		p.name = bytes(name);
		p.value = bytes(value);
		return p;
	}

	static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String string(byte[] b)
	{
		return new String(b, StandardCharsets.UTF_8);
	}
}
