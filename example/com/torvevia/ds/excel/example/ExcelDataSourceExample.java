/*
 * Runs the extension from the command line. main joins a servant to ExcelDataSourceImpl and an
 * admin bean, then run makes the calls in the order a client needs. It opens a session, asks
 * getInfo for the workbook's params, and appends the chosen sheet, mode, range and header flag to
 * them. It then asks getStructure for the columns, builds one column entry per object, prints
 * chunks from an iterator, and closes the iterator before the session. Names and values cross the
 * servant as UTF-8 bytes, through bytes and string.
 */
package com.torvevia.ds.excel.example;

import com.torvevia.ds.excel.DataSourceParamIds;
import com.torvevia.ds.excel.ObjectQualification;
import com.torvevia.ds.excel.corba.ExcelDataSourceAdminBean;
import com.torvevia.ds.excel.corba.ExcelDataSourceServant;
import com.torvevia.ds.excel.internal.ExcelDataSourceImpl;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionClientInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionMgmtException;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.ColumnInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DSObjectInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DSParam;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DSSpec;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataChunk;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataIteratorInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataIteratorSpec;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataSourceInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataSourceStructure;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part: joins the extension to its servant, then calls the servant as a client
 * would.
 *
 * Arguments: workbook sheet [mode [range]] [chunkSize] [name=value ...]. The workbook is a file
 * path ending in .xls or .xlsx, or else the cuid of a workbook in the repository; mode is all,
 * named_range or freehand_range.
 */
public class ExcelDataSourceExample
{
	/**
	 * Indexed by each structure object's type code, so codes 0 to 4 print as these names.
	 */
	private static final String[] TYPE_NAMES = { "undefined", "string", "number", "date", "boolean" };

	public static void main(String[] args)
	{
		// Workbook and sheet are required. Exit status 2 marks a usage error and 1 marks an
		// ExtensionMgmtException from the servant.
		if (args.length < 2)
		{
			System.err.println("usage: workbook sheet [mode [range]] [chunkSize] [name=value ...]");
			System.exit(2);
		}
		// The servant is joined to the extension and to an admin bean before any call, as the host
		// joins them.
		ExcelDataSourceServant servant = new ExcelDataSourceServant();
		servant.setExtensionPojo(new ExcelDataSourceImpl());
		servant.setExcelDataSourceAdminBean(new ExcelDataSourceAdminBean());
		try
		{
			run(servant, args);
		}
		catch (ExtensionMgmtException e)
		{
			// The message arrives as bytes and is decoded as UTF-8, like every other string read
			// back from the servant.
			System.err.println("error " + e.errorCode + "/" + e.minorCode + ": "
					+ new String(e.errorMessage, StandardCharsets.UTF_8));
			System.exit(1);
		}
	}

	private static void run(ExcelDataSourceServant servant, String[] args) throws ExtensionMgmtException
	{
		String workbook = args[0];
		// Insertion order is kept, so the selection params are appended to the info in a fixed
		// order. The defaults select the whole sheet and take its first row as object names.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put(DataSourceParamIds.SELECTED_WORKSHEET_NAME, args[1]);
		params.put(DataSourceParamIds.RANGE_MODE_SELECTION, DataSourceParamIds.ALL_CELLS_SELECTION_MODE);
		params.put(DataSourceParamIds.FIRST_RAW_AS_OBJECT_NAMES, "true");
		// Rows per chunk, unless a bare numeric argument replaces it.
		int chunkSize = 1000;
		// Each argument is classified in turn. A mode constant sets the mode; the named-range and
		// freehand modes also consume the next argument as the range, which throws
		// ArrayIndexOutOfBoundsException when none follows. An argument containing = sets that
		// param, a later one replacing an earlier one. Anything else must parse as the chunk size,
		// or NumberFormatException escapes run. For example, Sales followed by the named-range
		// mode, Amounts and 2 selects range Amounts in chunks of 2.
		for (int i = 2; i < args.length; i++)
		{
			String arg = args[i];
			if (arg.equals(DataSourceParamIds.ALL_CELLS_SELECTION_MODE))
				params.put(DataSourceParamIds.RANGE_MODE_SELECTION, arg);
			else if (arg.equals(DataSourceParamIds.NAMED_RANGE_SELECTION_MODE)
					|| arg.equals(DataSourceParamIds.FREEHAND_RANGE_SELECTION_MODE))
			{
				params.put(DataSourceParamIds.RANGE_MODE_SELECTION, arg);
				params.put(DataSourceParamIds.SELECTED_RANGE, args[++i]);
			}
			else if (arg.contains("="))
				params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			else
				chunkSize = Integer.parseInt(arg);
		}

		// The same client info goes to openSessionEx, createIterator, close and closeSession.
		ExtensionClientInfo client = new ExtensionClientInfo();
		client.clientId = bytes("example-client");
		client.sessionId = bytes("example-client-session");
		// The returned session id is passed to each later call.
		byte[] sessionId = servant.openSessionEx(client, bytes("example-logon-token"), 0);

		DSSpec spec = new DSSpec();
		spec.id = bytes("");
		spec.type = bytes("EXCEL");
		// Only a .xls or .xlsx ending marks a file path; any other argument is sent as a
		// repository cuid.
		boolean isFile = workbook.endsWith(".xls") || workbook.endsWith(".xlsx");
		spec.params = new DSParam[] { param(isFile ? DataSourceParamIds.DS_FILE_PATH : DataSourceParamIds.DS_CUID,
				workbook) };
		// The tests show these params hold the sheets, the named ranges and the workbook's file
		// path; they are printed as they arrive.
		DataSourceInfo info = servant.getInfo(sessionId, spec);
		System.out.println("workbook " + workbook);
		for (DSParam p : info.params)
			System.out.println("  " + string(p.name) + " = " + string(p.value));

		// The selection is appended to the params getInfo returned rather than replacing them, so
		// getStructure and the iterator see both.
		List<DSParam> infoParams = new ArrayList<DSParam>(Arrays.asList(info.params));
		for (Map.Entry<String, String> e : params.entrySet())
			infoParams.add(param(e.getKey(), e.getValue()));
		info.params = infoParams.toArray(new DSParam[0]);

		// true asks for sample values per object; the tests show false leaves the samples empty.
		DataSourceStructure structure = servant.getStructure(sessionId, info, true);
		System.out.println("structure");
		// One column entry per object, with its orderIndex as the column index and its type, so
		// every object found is read back.
		ColumnInfo[] columns = new ColumnInfo[structure.objects.length];
		for (int i = 0; i < columns.length; i++)
		{
			DSObjectInfo object = structure.objects[i];
			List<String> samples = new ArrayList<String>();
			for (byte[] item : object.dataItems)
				samples.add(string(item));
			System.out.println("  " + string(object.name) + ": " + TYPE_NAMES[object.type] + ", "
					+ ObjectQualification.toString(object.qualification).toLowerCase() + ", samples " + samples);
			columns[i] = new ColumnInfo();
			columns[i].colIndex = object.orderIndex;
			columns[i].type = object.type;
		}

		DataIteratorSpec iteratorSpec = new DataIteratorSpec();
		iteratorSpec.info = info;
		iteratorSpec.chunkSize = chunkSize;
		iteratorSpec.colInfoList = columns;
		DataIteratorInfo iterator = servant.createIterator(client, sessionId, iteratorSpec);
		int chunkNumber = 0;
		// The loop stops on hasNextChunk being false or on a chunk flagged last, whichever comes
		// first. The tests show an xlsx can end with an empty last chunk, which prints as a header
		// with no rows.
		while (servant.hasNextChunk(sessionId, iterator.iteratorId))
		{
			DataChunk chunk = servant.getNextChunk(sessionId, iterator.iteratorId);
			System.out.println("chunk " + (++chunkNumber) + (chunk.isLastChunk ? " (last)" : ""));
			for (byte[][] row : chunk.data)
			{
				List<String> values = new ArrayList<String>();
				for (byte[] value : row)
					values.add(string(value));
				System.out.println("  " + values);
			}
			if (chunk.isLastChunk)
				break;
		}
		// The iterator is closed before the session it belongs to.
		servant.close(client, sessionId, iterator.iteratorId);
		servant.closeSession(client, sessionId);
	}

	/**
	 * Wraps one name and value as the UTF-8 bytes the servant expects.
	 */
	private static DSParam param(String name, String value)
	{
		DSParam p = new DSParam();
		p.name = bytes(name);
		p.value = bytes(value);
		return p;
	}

	private static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String string(byte[] b)
	{
		return new String(b, StandardCharsets.UTF_8);
	}
}
