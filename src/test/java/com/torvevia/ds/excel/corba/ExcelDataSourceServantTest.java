/*
 * Drives the servant as a client would, through ServantClient, against workbooks written into a
 * temporary folder. setUp writes an xls and an xlsx with the same content; single tests build
 * small books of their own. Each test opens its sessions under a token made of the test name and
 * the current nanosecond, so tokens differ between calls, and checks one job of the extension. The
 * jobs covered are sessions, info, repository download and cache purge, structure, chunked
 * reading, cleanup, timeouts, error codes and the descriptor. Two tests set the excelds.repository
 * system property and use the excelds folder under java.io.tmpdir, which outlives a single run.
 */
package com.torvevia.ds.excel.corba;

import static com.torvevia.ds.excel.DataSourceParamIds.*;
import static com.torvevia.ds.excel.corba.ServantClient.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeNotNull;

import com.torvevia.cdz_ext.lifecycle.ResourceContext;
import com.torvevia.ds.excel.internal.ExcelDataSourceImpl;
import com.torvevia.ds.excel.repoaccess.impl.ExcelFileAccessManager;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionDescriptor;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.WICDZExtensions.ExtensionMgmtException;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataChunk;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataSourceInfo;
import com.crystaldecisions.enterprise.ocaframework.idl.OCA.OCAcdz.ds_excel.DataSourceStructure;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;

/**
 * Every job of the extension, through the servant joined to ExcelDataSourceImpl as the host joins
 * them.
 */
public class ExcelDataSourceServantTest
{
	/**
	 * Emptied after each test, so the books written in setUp are new for every test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public TestName testName = new TestName();

	private ServantClient client;
	private File xls;
	private File xlsx;

	@Before
	public void setUp() throws Exception
	{
		// The client id is the test's method name, so each test acts as a client of its own.
		client = new ServantClient(testName.getMethodName());
		// Both books have the base name book and differ only in extension and format.
		xls = writeWorkbook(folder.getRoot(), "book", false);
		xlsx = writeWorkbook(folder.getRoot(), "book", true);
	}

	private byte[] openSession() throws ExtensionMgmtException
	{
		// nanoTime makes each token differ, so one test can open several sessions.
		return client.openSession(testName.getMethodName() + System.nanoTime());
	}

	@Test
	public void sessionIsOpenedAndClosedWithItsRepositorySession() throws Exception
	{
		byte[] sessionId = openSession();
		// Opening a session also registers a repository session under the same id string, and
		// closing it removes that entry again.
		ExcelFileAccessManager manager = ExcelFileAccessManager.getInstance();
		assertNotNull(manager.retrieveSession(string(sessionId)));
		assertEquals("Sales", param(client.getInfo(sessionId, DS_FILE_PATH, xls.getPath()), WORKSHEETS + ".0"));

		client.servant.closeSession(client.client, sessionId);

		assertNull(manager.retrieveSession(string(sessionId)));
		// The plain openSession, taking no token, still returns a non-empty id.
		assertTrue(client.servant.openSession().length > 0);
		// Two contexts built from the same values hash alike.
		assertEquals(new ExcelContext(null, -1).hashCode(), new ExcelContext(null, -1).hashCode());
	}

	@Test
	public void infoListsSheetsAndNamedRangesOfXlsAndXlsx() throws Exception
	{
		for (File workbook : Arrays.asList(xls, xlsx))
		{
			// An empty session id is enough to read a file path; the failure test shows that a
			// cuid needs an open session.
			DataSourceInfo info = client.getInfo(new byte[0], DS_FILE_PATH, workbook.getPath());
			// Sheets and named ranges come back as numbered params, name.0 then name.1, in the
			// order the book created them.
			assertEquals("Sales", param(info, WORKSHEETS + ".0"));
			assertEquals("Other", param(info, WORKSHEETS + ".1"));
			assertEquals("Amounts", param(info, NAMED_RANGES + ".0"));
			assertEquals("Split", param(info, NAMED_RANGES + ".1"));
			assertEquals(workbook.getPath(), param(info, DS_FILE_PATH));
		}
	}

	@Test
	public void infoFromRepositoryDownloadsTheWorkbookIntoTheCache() throws Exception
	{
		// The repository is a plain folder named by the excelds.repository property, holding the
		// workbook under its cuid as file name.
		File repository = folder.newFolder("repository");
		String cuid = "Repo" + System.nanoTime();
		File stored = writeWorkbook(repository, cuid, true);
		System.setProperty("excelds.repository", repository.getPath());

		DataSourceInfo info = client.getInfo(openSession(), DS_CUID, cuid);

		// The cache path is tmpdir/excelds/cuid/lastModified/cuid.xlsx. For example, cuid Repo7
		// stored with time 1500 lands in excelds/Repo7/1500/Repo7.xlsx, so a stored file with
		// another time gets its own folder.
		String cached = new File(System.getProperty("java.io.tmpdir"), "excelds").getAbsolutePath() + File.separator
				+ cuid + File.separator + stored.lastModified() + File.separator + cuid + ".xlsx";
		assertEquals(cached, param(info, DS_FILE_PATH));
		assertTrue(new File(cached).isFile());
		assertEquals(cuid, param(info, DS_CUID));
		assertEquals(cuid, param(info, DS_NAME));
		// The domain name is the repository folder, and the update time is the stored file's
		// modification time in milliseconds.
		assertEquals(repository.getPath(), param(info, DS_DOMAINNAME));
		assertEquals(Long.toString(stored.lastModified()), param(info, DS_UPDATEDTIME));
		assertEquals("Other", param(info, WORKSHEETS + ".1"));
	}

	@Test
	public void downloadPurgesTheOldestCachedFilesPastThirtyButNoneInUse() throws Exception
	{
		// Files cached by earlier runs would count against the limit too.
		try (Stream<Path> cached = Files.walk(new File(System.getProperty("java.io.tmpdir"), "excelds").toPath()))
		{
			// Reverse order puts deeper paths first, so files are deleted before their folders and
			// each folder is empty when its turn comes.
			cached.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		catch (NoSuchFileException e)
		{
			// nothing cached yet
		}
		File repository = folder.newFolder("repository");
		System.setProperty("excelds.repository", repository.getPath());
		String kept = "Kept" + System.nanoTime();
		writeWorkbook(repository, kept, false);
		// This download is the one in use, since its session stays open. Setting its time to 1
		// makes it older than every other cached file, so a purge by age alone would take it
		// first.
		File inUse = new File(param(client.getInfo(openSession(), DS_CUID, kept), DS_FILE_PATH));
		inUse.setLastModified(1);
		// 31 made-up files join the in-use one, pushing the cache past thirty. Their times run
		// from 1000 to 31000 ms, so f0 is the oldest apart from the in-use file and f30 the
		// newest.
		File old = new File(System.getProperty("java.io.tmpdir"), "excelds/purge" + System.nanoTime() + "/1");
		old.mkdirs();
		File[] oldFiles = new File[31];
		for (int i = 0; i < oldFiles.length; i++)
		{
			oldFiles[i] = new File(old, "f" + i + ".xls");
			oldFiles[i].createNewFile();
			oldFiles[i].setLastModified(1000L * (i + 1));
		}
		String cuid = "Purge" + System.nanoTime();
		writeWorkbook(repository, cuid, false);

		// This second download triggers the purge. f0 must go, f30 must stay, and the in-use file
		// must survive although it is the oldest.
		client.getInfo(openSession(), DS_CUID, cuid);

		assertTrue(inUse.exists());
		assertFalse(oldFiles[0].exists());
		assertTrue(oldFiles[30].exists());
	}

	@Test
	public void structureOfWholeSheetGivesEachColumnsNameTypeQualificationAndSamples() throws Exception
	{
		// Each entry is name:type:qualification:samples. By the example's list, type 1 is string,
		// 2 number, 3 date and 4 boolean; qualification is printed as its raw number. Day samples
		// come back as numbers, Paid as 1 and 0, and Code, numbers with the text format, is typed
		// string.
		List<String> expected = Arrays.asList("Region:1:2:[North, South, East, West, Centre]",
				"Amount:2:1:[10.5, 21.0, 31.5, 42.0, 52.5]",
				"Day:3:2:[1.7044128E12, 1.7070912E12, 1.7095968E12, 1.7122752E12, 1.7148672E12]",
				"Paid:4:2:[1, 0, 1, 1, 1]", "Code:1:2:[101, 102, 103, 104, 105]");
		for (File workbook : Arrays.asList(xls, xlsx))
		{
			byte[] sessionId = openSession();
			DataSourceInfo info = client.select(sessionId, workbook, "Sales", ALL_CELLS_SELECTION_MODE, "", "true");
			assertEquals(workbook.getName(), expected, describe(client.servant.getStructure(sessionId, info, true)));
		}
	}

	@Test
	public void structureOfNamedOrFreehandRangeCoversItsColumns() throws Exception
	{
		byte[] sessionId = openSession();
		// Amounts covers columns A and B, so only Region and Amount come back, with no samples
		// because false was passed.
		DataSourceInfo named = client.select(sessionId, xlsx, "Sales", NAMED_RANGE_SELECTION_MODE, "Amounts", "true");
		assertEquals(Arrays.asList("Region:1:2:[]", "Amount:2:1:[]"),
				describe(client.servant.getStructure(sessionId, named, false)));

		// B2:C3 without a header row gets generated names Col1 and Col2; both of its rows become
		// samples, 10.5 and 21.0 from Amount and two Day values.
		DataSourceInfo freehand = client.select(sessionId, xls, "Sales", FREEHAND_RANGE_SELECTION_MODE, "B2:C3",
				"false");
		assertEquals(Arrays.asList("Col1:2:1:[10.5, 21.0]", "Col2:3:2:[1.7044128E12, 1.7070912E12]"),
				describe(client.servant.getStructure(sessionId, freehand, true)));
	}

	@Test
	public void structureKeepsTheLabelColumnUnderAnEmptyTopLeftCell() throws Exception
	{
		// The top-left cell is empty, yet its column is kept with an empty name and its labels as
		// samples.
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet grid = wb.createSheet("Grid");
		addRow(grid, "", "Value");
		addRow(grid, "L1", 1.0);
		addRow(grid, "L2", 2.0);
		assertEquals(Arrays.asList(":1:2:[L1, L2]", "Value:2:1:[1.0, 2.0]"), describeSheet(wb, "grid.xls", "Grid"));
	}

	/** The detailed structure of a whole sheet, with the workbook written to the named file. */
	private List<String> describeSheet(Workbook wb, String fileName, String sheet) throws Exception
	{
		byte[] sessionId = openSession();
		// write returns the file, so the book is saved and selected in one step.
		DataSourceInfo info = client.select(sessionId, write(wb, folder.newFile(fileName)), sheet,
				ALL_CELLS_SELECTION_MODE, "", "true");
		return describe(client.servant.getStructure(sessionId, info, true));
	}

	@Test
	public void structureShowsFormulaAndCurrencyCellsWithTheirValue() throws Exception
	{
		// The first data row holds text, so both columns are typed string and the formula cells
		// below them show as text.
		HSSFWorkbook xlsBook = new HSSFWorkbook();
		Sheet mix = xlsBook.createSheet("Mix");
		addRow(mix, "When", "Calc");
		addRow(mix, "n/a", "x");
		Row formulas = mix.createRow(2);
		// The date formula is evaluated and cached with a date format, so it shows as the
		// formatted date. 1+2 has a cached empty string, yet it is expected as 3.0, its computed
		// value.
		formulas.createCell(0).setCellFormula("DATE(2024,3,5)");
		CellStyle date = xlsBook.createCellStyle();
		date.setDataFormat(xlsBook.createDataFormat().getFormat("yyyy-mm-dd"));
		formulas.getCell(0).setCellStyle(date);
		xlsBook.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(formulas.getCell(0));
		formulas.createCell(1).setCellFormula("1+2");
		formulas.getCell(1).setCellValue("");
		XSSFWorkbook xlsxBook = new XSSFWorkbook();
		Sheet money = xlsxBook.createSheet("Money");
		addRow(money, "Price");
		addRow(money, "n/a");
		addRow(money, 12.5);
		// A currency format on a number cell is expected to show as formatted text, 12.50 €.
		CellStyle euro = xlsxBook.createCellStyle();
		euro.setDataFormat(xlsxBook.createDataFormat().getFormat("#,##0.00 \u20ac"));
		money.getRow(2).getCell(0).setCellStyle(euro);

		assertEquals(Arrays.asList("When:1:2:[n/a, 2024-03-05]", "Calc:1:2:[x, 3.0]"),
				describeSheet(xlsBook, "mix.xls", "Mix"));
		assertEquals(Arrays.asList("Price:1:2:[n/a, 12.50 \u20ac]"), describeSheet(xlsxBook, "money.xlsx", "Money"));
	}

	@Test
	public void hiddenColumnsAndCellsAreLeftOutUnlessSelected() throws Exception
	{
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet sales = wb.createSheet("Sales");
		addRow(sales, "Region", "Amount");
		addRow(sales, "North", 1.0);
		addRow(sales, "South", 2.0);
		addRow(sales, "East", 3.0);
		// Column B is hidden, and in row 3 only the first cell has a hidden style. By default both
		// the Amount column and the South row are left out; the two select flags bring them back.
		sales.setColumnHidden(1, true);
		CellStyle hidden = wb.createCellStyle();
		hidden.setHidden(true);
		sales.getRow(2).getCell(0).setCellStyle(hidden);
		File workbook = write(wb, folder.newFile("hidden.xls"));

		assertEquals(Arrays.asList("[[North], [East]] last"), chunkRows(readChunks(workbook, 10)));
		assertEquals(Arrays.asList("[[North, 1.0], [South, 2.0], [East, 3.0]] last"), chunkRows(readChunks(workbook,
				10, SELECT_HIDDEN_COLUMNS, "true", SELECT_HIDDEN_ROWS, "true")));
	}

	/**
	 * Each chunk's full rows, with last appended to the flagged chunk.
	 */
	private static List<String> chunkRows(List<DataChunk> chunks)
	{
		List<String> out = new ArrayList<String>();
		for (DataChunk chunk : chunks)
			out.add(rows(chunk) + (chunk.isLastChunk ? " last" : ""));
		return out;
	}

	/**
	 * Opens a session, selects all of sheet Sales with the first row as names, and appends the
	 * extra name and value pairs after that selection. It then reads the structure without samples
	 * and drains an iterator over every object. The range test passes a mode and a range this way
	 * after the all-cells selection, and it expects the range to be the one read.
	 */
	private List<DataChunk> readChunks(File workbook, int chunkSize, String... extra) throws Exception
	{
		byte[] sessionId = openSession();
		DataSourceInfo info = with(client.select(sessionId, workbook, "Sales", ALL_CELLS_SELECTION_MODE, "", "true"),
				extra);
		DataSourceStructure structure = client.servant.getStructure(sessionId, info, false);
		int iteratorId = client.createIterator(sessionId, info, structure, chunkSize);
		// A new iterator is open and reports the chunk size it was made with.
		assertTrue(client.servant.isOpen(sessionId, iteratorId));
		assertEquals(chunkSize, client.servant.getChunkSize(sessionId, iteratorId));
		List<DataChunk> chunks = new ArrayList<DataChunk>();
		// Drains until hasNextChunk is false, so a trailing empty chunk flagged last is collected
		// too.
		while (client.servant.hasNextChunk(sessionId, iteratorId))
			chunks.add(client.servant.getNextChunk(sessionId, iteratorId));
		// Only the iterator is closed; the session stays open.
		client.servant.close(client.client, sessionId, iteratorId);
		return chunks;
	}

	/** Each chunk as the first values of its rows, followed by "last" when it is flagged last. */
	private static List<String> regions(List<DataChunk> chunks)
	{
		List<String> out = new ArrayList<String>();
		for (DataChunk chunk : chunks)
		{
			List<String> regions = new ArrayList<String>();
			for (List<String> row : rows(chunk))
				regions.add(row.get(0));
			out.add(regions + (chunk.isLastChunk ? " last" : ""));
		}
		return out;
	}

	@Test
	public void dataComesInChunksOfTheAskedSizeWithTheLastFlagged() throws Exception
	{
		for (File workbook : Arrays.asList(xls, xlsx))
		{
			// Five rows in chunks of 2 give chunks of 2, 2 and 1, with only the third flagged
			// last.
			List<DataChunk> chunks = readChunks(workbook, 2);
			assertEquals(Arrays.asList(Arrays.asList("North", "10.5", "1.7044128E12", "1", "101"),
					Arrays.asList("South", "21.0", "1.7070912E12", "0", "102")), rows(chunks.get(0)));
			assertEquals(workbook.getName(), Arrays.asList("[North, South]", "[East, West]", "[Centre] last"),
					regions(chunks));
		}
		// Without the header as names, Region becomes a data row. The six rows fill three chunks
		// of 2, and an empty chunk flagged last follows.
		assertEquals(Arrays.asList("[Region, North]", "[South, East]", "[West, Centre]", "[] last"),
				regions(readChunks(xlsx, 2, FIRST_RAW_AS_OBJECT_NAMES, "false")));
	}

	@Test
	public void rangeIsReadUpToItsLastRow() throws Exception
	{
		for (File workbook : Arrays.asList(xls, xlsx))
			assertEquals(workbook.getName(), Arrays.asList("[North, South]", "[East] last"), regions(readChunks(workbook,
					2, RANGE_MODE_SELECTION, NAMED_RANGE_SELECTION_MODE, SELECTED_RANGE, "Amounts")));
	}

	@Test
	public void iteratorKeepsItsWorkbookWhenTheSessionOpensAnother() throws Exception
	{
		byte[] sessionId = openSession();
		DataSourceInfo first = client.select(sessionId, xlsx, "Sales", ALL_CELLS_SELECTION_MODE, "", "true");
		int iteratorId = client.createIterator(sessionId, first, client.servant.getStructure(sessionId, first, false), 2);
		// A second select and iterator in the same session must leave the first iterator on its
		// own book. Its first chunk still holds the Sales rows.
		DataSourceInfo second = client.select(sessionId, writeWorkbook(folder.getRoot(), "other", true), "Other",
				ALL_CELLS_SELECTION_MODE, "", "true");
		client.createIterator(sessionId, second, client.servant.getStructure(sessionId, second, false), 2);

		assertEquals(Arrays.asList("[North, South]"),
				regions(Arrays.asList(client.servant.getNextChunk(sessionId, iteratorId))));
	}

	@Test
	public void chunkThatEndsTheRowsIsFlaggedLastByXlsAndFollowedByAnEmptyLastOneByXlsx() throws Exception
	{
		// Exactly five rows in chunks of five. The xls flags that chunk last, while the xlsx sends
		// a further empty chunk flagged last.
		assertEquals(Arrays.asList("[North, South, East, West, Centre] last"), regions(readChunks(xls, 5)));
		assertEquals(Arrays.asList("[North, South, East, West, Centre]", "[] last"), regions(readChunks(xlsx, 5)));
	}

	@Test
	public void allSheetReadsEverySheetOfAnXlsAsOneStream() throws Exception
	{
		// AllSheet reads the 5 rows of Sales and the 3 of Other as one stream. 8 rows in chunks of
		// 2 give 4 chunks, and only the fourth is flagged last.
		List<DataChunk> chunks = readChunks(xls, 2, "AllSheet", "true");
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> regions = new ArrayList<String>();
		for (int i = 0; i < chunks.size(); i++)
		{
			assertEquals(i == 3, chunks.get(i).isLastChunk);
			rows.addAll(rows(chunks.get(i)));
		}
		for (List<String> row : rows)
			regions.add(row.get(0));
		// Sorted because the order across sheets is not checked.
		Collections.sort(regions);
		assertEquals(Arrays.asList("Central", "Centre", "Coast", "East", "North", "South", "West", "West"), regions);
		// Other has two columns, so its rows are padded with empty strings to the five of Sales.
		assertTrue(rows.contains(Arrays.asList("Coast", "7.0", "", "", "")));
		assertTrue(rows.contains(Arrays.asList("East", "31.5", "1.7095968E12", "1", "103")));
	}

	@Test
	public void cleanupOfAGoneClientClosesItsSessions() throws Exception
	{
		byte[] sessionId = openSession();
		client.getInfo(sessionId, DS_FILE_PATH, xls.getPath());

		// The host's cleanup, given the client id and the client session id, closes the sessions
		// that client opened, including the one used here.
		client.servant.onCleanup(new ResourceContext(string(client.client.clientId), string(client.client.sessionId)));

		assertNull(ExcelFileAccessManager.getInstance().retrieveSession(string(sessionId)));
	}

	@Test
	public void timeoutsAreSetInSecondsAndReportedInMilliseconds()
	{
		// Going by the setters, action 1 is cleanup and 2 is swap, each set in seconds and
		// reported times 1000. Any other action reports 0 and is unsupported.
		client.adminBean.setCleanupTimeoutInSecs(5);
		client.adminBean.setSwapTimeoutInSecs(3);
		assertEquals(5000, client.servant.getTimeout(1));
		assertEquals(3000, client.servant.getTimeout(2));
		assertEquals(0, client.servant.getTimeout(3));
		assertTrue(client.servant.isActionSupported(1) && client.servant.isActionSupported(2));
		assertFalse(client.servant.isActionSupported(3));
	}

	/**
	 * Passes only if the call throws ExtensionMgmtException with exactly these codes and a message
	 * containing the given part. The message serves as assertion text, so a failure shows it. A
	 * call that returns normally reaches fail, whose AssertionError is not caught here.
	 */
	private static void assertFails(int major, int minor, String messagePart, Call call)
	{
		try
		{
			call.run();
			fail("expected " + major + "/" + minor);
		}
		catch (ExtensionMgmtException e)
		{
			String message = string(e.errorMessage);
			assertEquals(message, major + "/" + minor, e.errorCode + "/" + e.minorCode);
			assertTrue(message, message.contains(messagePart));
		}
	}

	/**
	 * Like Runnable, but allowed to throw the servant's checked exception, so lambdas can wrap
	 * servant calls.
	 */
	private interface Call
	{
		void run() throws ExtensionMgmtException;
	}

	/** Whether a descriptor of this process points to the file (Linux). */
	private static boolean isOpenByThisProcess(File file) throws Exception
	{
		// Each entry under /proc/self/fd links to a file this process holds open. Where the folder
		// cannot be listed, the assumption skips the test instead of failing it.
		File[] descriptors = new File("/proc/self/fd").listFiles();
		assumeNotNull((Object) descriptors);
		for (File descriptor : descriptors)
			if (descriptor.getCanonicalPath().equals(file.getCanonicalPath()))
				return true;
		return false;
	}

	@Test
	public void everyFailureReachesTheCallerWithItsCodes() throws Exception
	{
		final byte[] sessionId = openSession();
		final String missing = new File(folder.getRoot(), "missing.xls").getPath();
		// Codes read major/minor. A missing file gives 1/1, an encrypted book 2/3, and a file that
		// is not a workbook 1/4.
		assertFails(1, 1, missing, () -> client.getInfo(sessionId, DS_FILE_PATH, missing));
		final String secured = writeSecuredWorkbook(folder.getRoot()).getPath();
		assertFails(2, 3, "secured", () -> client.getInfo(sessionId, DS_FILE_PATH, secured));
		final File notExcel = folder.newFile("text.xls");
		Files.write(notExcel.toPath(), bytes("not a workbook"));
		assertFails(1, 4, "format", () -> client.getInfo(sessionId, DS_FILE_PATH, notExcel.getPath()));
		// The file that failed to parse must not be left open.
		assertFalse(isOpenByThisProcess(notExcel));
		// An unknown sheet fails with 2/9, and Split, spread over three areas, fails with 2/13
		// when its structure is asked for.
		assertFails(2, 9, "Nowhere", () -> client.servant.getStructure(sessionId,
				client.select(sessionId, xls, "Nowhere", ALL_CELLS_SELECTION_MODE, "", "true"), false));
		assertFails(2, 13, "continuous", () -> client.servant.getStructure(sessionId,
				client.select(sessionId, xls, "Sales", NAMED_RANGE_SELECTION_MODE, "Split", "true"), false));
		// A cuid with an empty session id fails with 4/15.
		assertFails(4, 15, "session", () -> client.getInfo(new byte[0], DS_CUID, "AnyCuid"));
		// With the repository pointed at the temp folder, an unknown cuid fails with 1/1, like a
		// missing file.
		System.setProperty("excelds.repository", folder.getRoot().getPath());
		assertFails(1, 1, "excel data source", () -> client.getInfo(sessionId, DS_CUID, "Unknown"));

		File gone = writeWorkbook(folder.getRoot(), "gone", false);
		final DataSourceInfo goneInfo = client.select(sessionId, gone, "Sales", ALL_CELLS_SELECTION_MODE, "", "true");
		final DataSourceStructure goneStructure = client.servant.getStructure(sessionId, goneInfo, false);
		// createIterator reads the file itself, so deleting it after the structure was read makes
		// that call fail with 3/1.
		gone.delete();
		assertFails(3, 1, "missing", () -> client.createIterator(sessionId, goneInfo, goneStructure, 10));

		DataSourceInfo info = client.select(sessionId, xls, "Sales", ALL_CELLS_SELECTION_MODE, "", "true");
		final int iteratorId = client.createIterator(sessionId, info, client.servant.getStructure(sessionId, info, false), 10);
		// An unknown iterator id and one already closed both fail with 0/0 and a not found
		// message.
		assertFails(0, 0, "not found", () -> client.servant.getNextChunk(sessionId, iteratorId + 1000));
		client.servant.close(client.client, sessionId, iteratorId);
		assertFails(0, 0, "not found", () -> client.servant.hasNextChunk(sessionId, iteratorId));
	}

	@Test
	public void entryPointAnswersTheHost()
	{
		ExcelDataSourceImpl extension = (ExcelDataSourceImpl) client.servant.getExtensionPojo();
		// A property set on the extension comes back through the servant's descriptor as parallel
		// name and value arrays.
		extension.getExtensionProperties().setProperty("name", "Excel");
		ExtensionDescriptor descriptor = client.servant.getDescriptor();
		assertEquals("name", string(descriptor.propertyNames[0]));
		assertEquals("Excel", string(descriptor.propertyValues[0]));
		// remove only has to return without throwing.
		client.servant.remove();
	}
}
