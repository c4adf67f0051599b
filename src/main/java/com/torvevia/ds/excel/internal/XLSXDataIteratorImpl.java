/*
 * Streams the rows of an .xlsx sheet through a background thread that runs XLSXRunnableSheet,
 * passing each batch of rows across with wait/notify on the sheet's cols list. initIterator
 * resolves the range and the sheet, configures the runnable sheet and starts the thread, then
 * blocks until the reader first signals. Each getNextChunk call wakes the reader, waits for it to
 * buffer the next batch, converts the buffered rows to strings and clears the column buffers. The
 * reader thread is stopped when the sheet reports its end, and on reset or close.
 */
package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.Chunk;
import com.torvevia.ds.excel.ColumnSpec;
import com.torvevia.ds.excel.DataSourceParamIds;
import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.torvevia.ds.excel.IDataIterator;
import com.torvevia.ds.excel.IteratorSpec;
import com.torvevia.ds.excel.RangeSelection;
import com.torvevia.ds.excel.internal.range.InternalRange;
import com.torvevia.ds.excel.internal.range.RangeInfo;
import com.torvevia.ds.excel.poi.AbstractCell;
import com.torvevia.ds.excel.poi.XLSXRunnableSheet;
import com.torvevia.ds.excel.poi.XLSXSheet;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XLSXDataIteratorImpl extends DataIteratorImpl implements IDataIterator
{

	/**
	 * A null readThread means the reader was never started or has been stopped; isStart turns true
	 * only after the first handshake succeeds.
	 */
	private Thread readThread = null;
	private boolean isStart = false;
	private XLSXRunnableSheet sheet;
	/**
	 * Makes sure the first and current indices are recomputed from the reader only once, on the
	 * first chunk.
	 */
	private boolean initFirstRowWithRealValueDone = false;
	private static String EMPTY_STRING = "";

	public XLSXDataIteratorImpl( DataSourceSession session, IteratorSpec spec)
	{
		super(session, spec);
	}

	public XLSXDataIteratorImpl( XLSXDataIteratorImpl clone)
	{
		super(clone);
		sheet = clone.sheet;
	}

	protected void initIterator() throws Exception
	{

		String worksheet = null;
		RangeSelection rangeSelection = _dsInfo.getRangeSelection();
		RangeInfo rangeInfo = null;

		if (rangeSelection != null)
		{
			// In named-range mode the selected value is a name, resolved to its formula through
			// the workbook; in other modes the selected range text is used directly.
			try {
				// selection mode 2 is a named range
				InternalRange range = ExcelDataSourceImpl.rangeData2InternalRange(rangeSelection.getSelectionMode(),
						rangeSelection.getSelectionMode() == DataSourceParamIds.NAMED_RANGE_SELECTION_MODE_FLAG ? wb
								.getRangeFormulaByName(rangeSelection.getSelectedRange()) : rangeSelection
								.getSelectedRange());

				if (range != null)
				{
					if (range.getSheetName() != null && !range.getSheetName().isEmpty()) worksheet = range.getSheetName();
					rangeInfo = InternalRange.toRangeInfo(range, null);
				}
			} catch (Exception e) {
				throw e;
			}
		}

		// A sheet name carried by the range takes precedence over the selected sheet name.
		if (worksheet == null && _dsInfo.getSelectedSheetName() != null && _dsInfo.getSelectedSheetName().length() != 0) worksheet = _dsInfo
				.getSelectedSheetName();
		if (worksheet != null)
		{
			sheet = new XLSXRunnableSheet(((XLSXSheet) wb.getSheet(worksheet)));
			sheet.setChunkSize(getChunkSize());
			sheet.setFirstRowAsNames(_dsInfo.isFirstRawAsObjectNames());
			sheet.setRangeInfo(rangeInfo);

			// The reader's initial first row minus one becomes the start index, so 3 gives 2; a
			// value of 0 or less gives 0.
			_firstRowIndex = sheet.getInitialFirstRow() > 0 ? sheet.getInitialFirstRow() - 1 : 0;
			_currRowIndex = _firstRowIndex;
			// With a range, the exclusive end is one past its last row (row index 9 gives 10);
			// without one, the rows are unbounded.
			if (rangeInfo != null)
				setLastRowIndex(rangeInfo.getRowIndex2() + 1);
			else
				setLastRowIndex(Integer.MAX_VALUE);
			startThread();

		} else
			throw new Exception("invalid selected sheet name");
	}

	protected void initIndex()
	{
		// The row count is not known in advance while streaming, so it is set to
		// Integer.MAX_VALUE.
		_iterInfo.setRowCount(Integer.MAX_VALUE);
	}

	protected boolean isFirstRow(int rowIndex)
	{
		// True only for the index derived from the reader's initial first row, which is skipped as
		// the header when the first row holds names.
		return rowIndex == sheet.getInitialFirstRow() - 1;
	}

	private void startThread() throws Exception
	{
		if (!isStart && readThread == null)
		{
			// notify requires holding this monitor and it stays held until wait releases it, so
			// the reader cannot signal before this thread is waiting.
			synchronized (sheet.cols)
			{
				readThread = new Thread(sheet);
				readThread.start();
				sheet.cols.wait();
				// If the reader's first fill failed, it is interrupted and an IOException named
				// after the FAILED status is thrown.
				if (sheet.getStatus() == XLSXSheet.FillStatus.FAILED)
				{
					readThread.interrupt();
					readThread = null;
					throw new IOException(XLSXSheet.FillStatus.FAILED.toString());
				}
				isStart = true;
			}
		}
	}

	private void initInitialValuesForStandaloneMode()
	{
		if (!initFirstRowWithRealValueDone)
		{
			_firstRowIndex = sheet.getInitialFirstRow() > 0 ? sheet.getInitialFirstRow() - 1 : 0;
			_currRowIndex = _firstRowIndex;
			initIndex();
			initFirstRowWithRealValueDone = true;
		}

	}

	public Chunk getNextChunk() throws ExcelDataSourceException
	{

		try
		{
			if (!isOpen())
			{
				throw new Exception("the data source is not opened");
			}
			List rows = new ArrayList();

			Chunk out = null;
			synchronized (sheet.cols)
			{
				// Rows are read only while the reader is alive and has not failed; otherwise out
				// stays null and the filler chunk below is returned.
				if (readThread != null && readThread.isAlive() && sheet.getStatus() != XLSXSheet.FillStatus.FAILED)
				{
					// Wakes the reader so it loads the next batch, then blocks until it signals
					// back, after which sheet.getRows() covers the buffered rows.
					sheet.cols.notify();
					sheet.cols.wait();
					initInitialValuesForStandaloneMode();
					int row = 0;
					// Scans from the current index up to the reader's row count; hidden cells are
					// left out of a row and rows with no visible cells are dropped.
					while ((_currRowIndex + row) < sheet.getRows())
					{
						if (!(isFirstRow(_currRowIndex + row) && _dsInfo.isFirstRawAsObjectNames()))
						{
							List data = new ArrayList();
							for (ColumnSpec cs : _colSpecs)
							{
								AbstractCell cell = sheet.getCell(cs.getIndex(), _currRowIndex + row);
								if (!cell.isHidden())
								{
									data.add(ObjectInfoImpl.getCellValue(cell, cs.getType()));
								}
							}
							if (data.size() > 0) rows.add(data);
						}
						++row;
					}
					// Moves the current index to the reader's row count and empties the per-column
					// buffers before the reader loads more rows.
					_currRowIndex = sheet.getRows();
					for (ColumnInfo c : sheet.cols)
					{
						c.getCells().clear();
					}
					// At the sheet's end the reader is interrupted and nulled, so hasNextChunk
					// returns false and this chunk is marked final.
					if (sheet.isEnd())
					{
						// close thread
						readThread.interrupt();
						readThread = null;
					}
					out = new Chunk(rows, !hasNextChunk());
				}
				// Without a running reader, a single row with one empty string per column spec is
				// returned as the final chunk.
				if (out == null)
				{
					Iterator iter = _colSpecs.iterator();
					List data = new ArrayList();
					while (iter.hasNext())
					{
						iter.next();
						data.add(EMPTY_STRING);
					}
					rows.add(data);
					out = new Chunk(rows, true);
				}
			}
			return out;
		}
		catch (Throwable th)
		{
			try
			{
				// A failed close is only logged, so the original error is what gets wrapped and
				// thrown.
				close();
			}
			catch (Throwable th2)
			{
				TraceLog.Error(th2, "unable to close Iterator");
			}
			throw new ExcelDataSourceException(th, "unable to get the next data chunk from the iterator",
					ErrorCodes.MAJOR_DATA_ITERATOR_ERROR, ErrorCodes.MINOR_GET_CHUNK_ERROR);
		}
	}

	public boolean hasNextChunk() throws ExcelDataSourceException
	{
		return (readThread != null && readThread.isAlive() && (_lastRowIndex > _currRowIndex));
	}

	public void close()
	{
		// Stops the reader thread before the base class closes.
		reset();
		super.close();
	}

	public void reset()
	{
		synchronized (sheet.cols)
		{
			// The thread is interrupted and nulled, notify wakes any thread waiting on cols, and
			// the buffered columns are cleared; nothing happens if no reader is running.
			if (readThread != null && readThread.isAlive())
			{
				readThread.interrupt();
				readThread = null;
				sheet.cols.notify();
				sheet.cols.clear();
			}
		}
	}

}
