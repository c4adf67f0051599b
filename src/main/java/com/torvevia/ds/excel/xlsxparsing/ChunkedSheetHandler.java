/*
 * Reads a sheet's XML in chunks, handing each one over while the parse is paused on the
 * sheetDesc.cols monitor. Unlike SheetHandler, it never ends the parse by exception: at the first
 * row element, and whenever a chunk fills, the last row is reached or sheetData ends, it updates
 * the row count and end flag on the sheet, notifies a waiter and blocks. The thread waiting on the
 * same monitor must notify back each time, or parsing never resumes.
 */
package com.torvevia.ds.excel.xlsxparsing;

import com.torvevia.ds.excel.poi.WCellType;
import com.torvevia.ds.excel.poi.XLSXSheet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ChunkedSheetHandler extends SheetHandler
{
    /**
     * Row index after which the current chunk's rows are counted; the sentinel means no cell has
     * been kept yet.
     */
    private int firstRowIndexInChunk = Integer.MIN_VALUE;

    /**
     * Set after the first-row handshake, so later row elements pass straight through.
     */
    private boolean           start;

    public ChunkedSheetHandler(final XLSXSheet sheet, final int chunkSize, final int numberOfPage, final boolean _firstRowAsColName)
    {
        super(sheet, chunkSize, numberOfPage, _firstRowAsColName);
    }

    private void startFirstChunkRead() throws SAXException
    {
        if (start == false)
        {
            synchronized (sheetDesc.cols)
            {
                start = true;
                // The end flag is cleared before the waiter is woken, so it sees that rows are
                // still to come.
                this.sheetDesc.setEnd(false);
                this.sheetDesc.cols.notify();

                try
                {
                    // Blocks the parse until the other side notifies on cols; an interrupt ends
                    // the parse with a SAXException.
                    this.sheetDesc.cols.wait();
                }
                catch (final InterruptedException e)
                {
                    throw new SAXException("interrupted");
                }
            }
        }
    }

    private void stopChunkRead() throws SAXException
    {
        synchronized (sheetDesc.cols)
        {
            // Both counters restart here, so the next chunk is measured from the highest row
            // stored so far.
            readLines = 0;
            this.firstRowIndexInChunk = this.getMaxCellRowIndex();
            this.sheetDesc.cols.notify();

            try
            {
                this.sheetDesc.cols.wait();
            }
            catch (final InterruptedException e)
            {
                throw new SAXException("interrupted");
            }
        }
    }

    private void saveFirstRowIndexInChunk()
    {
        if (this.firstRowIndexInChunk == Integer.MIN_VALUE)
        {
            // Like each later chunk, the first counts its rows after this index: the row before
            // its first row, or its first row when that row holds the names.
            firstRowIndexInChunk = curCell.getRow() - (isFirstRowAsName() ? 0 : 1);
        }
    }

    /**
     * For example, with no names row and the first kept cell in row 5, the base is 4; if the
     * highest stored row is 14, the span is 14 - 4 = 10.
     */
    private int getEffectiveChunkSize()
    {
        return this.getMaxCellRowIndex() - this.firstRowIndexInChunk;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException
    {
        if (qName.equals("c"))
        {
            if (shouldStartRead())
            {
                curCell = parseCell(attributes);
            }
        }
        else if (qName.equals("row"))
        {
            startFirstChunkRead();
            currentRow = Integer.parseInt(attributes.getValue("r"));
            parseHiddenRow(attributes);
        }
        else if (qName.equals("col"))
        {
            parseHiddenCols(attributes);
        }
        lastContents.setLength(0);

    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException
    {
        if (qName.equals("sheetData"))
        {
            // The highest 0-based index plus one is the row count, e.g. index 99 means 100 rows.
            this.sheetDesc.setRows(this.getMaxCellRowIndex() + 1);
            this.sheetDesc.setEnd(true);
            stopChunkRead();
        }
        else if (qName.equals("row"))
        {
            this.sheetDesc.initFirstRow(currentRow);
            if (shouldStartRead())
            {
                readLines++;
            }
            // Both counts must reach the chunk size. The span grows only when a cell in a higher
            // row is stored, so trailing rows without stored cells cannot end a chunk on their
            // own.
            if (readLines >= getChunkSize() && this.getEffectiveChunkSize() >= getChunkSize())
            {
                this.sheetDesc.setRows(this.getMaxCellRowIndex() + 1);
                stopChunkRead();
            }
            // The sheet's initial last row also ends reading, and sets the end flag for the
            // waiter.
            if (isLastRow())
            {
                this.sheetDesc.setRows(this.getMaxCellRowIndex() + 1);
                this.sheetDesc.setEnd(true);
                stopChunkRead();
            }
        }
        else if (qName.equals("v") || qName.equals("t"))
        {
            if (curCell != null)
            {
                if (curCell.getType() == WCellType.SSTSTRING)
                {
                    final int sharedIndex = Integer.parseInt(lastContents.toString());
                    curCell.setSharedStringIndex(sharedIndex);
                    lastContents.setLength(0);
                }
                else
                {
                    curCell.setContent(lastContents.toString());
                }

                try
                {
                    if (shouldKeepCell(curCell))
                    {
                        this.saveFirstRowIndexInChunk();
                        setCell(curCell);
                    }
                }
                catch (final SAXException e)
                {
                    throw e;
                }
            }
        }
        else if (qName.equals("c"))
        {
            curCell = null;
        }
    }

}
