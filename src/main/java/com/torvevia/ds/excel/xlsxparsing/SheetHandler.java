/*
 * Turns the SAX events of one worksheet's XML into column data on an XLSXSheet. startElement
 * records each row's 1-based number and any hidden rows and columns, and builds an XLSXCell for
 * each c element in range. characters gathers text into lastContents. endElement stores the v or t
 * text as content or as a shared string index, keeps the cell if shouldKeepCell allows, and files
 * it into its column. Text of kept cells is collected until setColumnsName turns the first row
 * into column names. Reading stops by throwing a SAXException at the end of sheetData, or once
 * more rows than the chunk size have ended.
 */
package com.torvevia.ds.excel.xlsxparsing;

import com.torvevia.ds.excel.internal.ColumnInfo;
import com.torvevia.ds.excel.internal.range.RangeInfo;
import com.torvevia.ds.excel.poi.WCellType;
import com.torvevia.ds.excel.poi.XLSXCell;
import com.torvevia.ds.excel.poi.XLSXSheet;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.SpreadsheetVersion;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SheetHandler extends DefaultHandler
{
    protected final XLSXSheet sheetDesc;
    protected boolean         firstRowAsColName;
    private boolean           showHiddenRows = true;
    private boolean           showHiddenCols = true;
    /**
     * Text of the current element; cleared at each start tag.
     */
    protected final StringBuilder lastContents;
    /**
     * Rows counted since reading started; compared with the chunk size to stop.
     */
    protected int             readLines      = 0;
    /**
     * Number from the r attribute of the latest row element, 1-based; it is 0 before any row is
     * seen.
     */
    protected int             currentRow     = 0;
    /**
     * Highest 0-based row index among stored cells.
     */
    protected int             maxCellRowIndex     = 0;
    /**
     * Stored cell text by column index, with gaps filled by empty strings. It is set to null once
     * column names are built, which stops further collection.
     */
    private List<String>      firstRowContent = new ArrayList<String>();
    protected final int               chunkSize;
    /**
     * Cell being parsed; null outside a c element, or when the cell lies outside the range.
     */
    protected XLSXCell      curCell          = null;

    public SheetHandler(final XLSXSheet sheet, final int initChunkSize, final int numberOfPage,
            final boolean _firstRowAsColName)
    {
        chunkSize = initChunkSize;
        firstRowAsColName = _firstRowAsColName;
        lastContents = new StringBuilder();
        this.sheetDesc = sheet;
    }

    protected int getChunkSize()
    {
        return this.chunkSize;
    }

    /**
     * Appends each non-empty first-row text to its column's name after a space, e.g. column name X
     * with text Price becomes "X Price". Every index here has a column, because setCell created
     * columns up to each collected cell's index.
     */
    protected void setColumnsName()
    {
        for (int i = 0; i < firstRowContent.size(); i++)
        {
            final ColumnInfo colInfo = sheetDesc.getColumnsInfo().get(i);
            final String colTechName = colInfo.getName();

            if (firstRowContent.get(i).length() > 0)
            {
                colInfo.setName(colTechName + ' ' + firstRowContent.get(i));
            }
        }
        firstRowContent = null; // no longer need it
    }

    protected boolean isFirstRowAsName()
    {
        return firstRowAsColName;
    }

    /**
     * Gets the cell's column, creating every missing column up to it, each numbered by its list
     * position. For example, with 2 columns and a cell in column 4, it adds columns 2, 3 and 4.
     */
    protected ColumnInfo addCellInColumn(final XLSXCell cell)
    {
        final int colIndex = cell.getColumn();
        ColumnInfo col = null;

        if (colIndex < sheetDesc.getColumnsInfo().size())
        {
            // columns exists, just getting it
            col = sheetDesc.getColumnsInfo().get(colIndex);
        }
        else
        {
            // columns doesn't exist, creating it
            while ((sheetDesc.getColumnsInfo().size() <= colIndex))
            {
                final ColumnInfo c = new ColumnInfo(sheetDesc.getColumnsInfo().size());
                sheetDesc.getColumnsInfo().add(c);
            }
            col = sheetDesc.getColumnsInfo().get(colIndex);
        }

        col.addCell(cell);
        updateMaxCellRowIndex(cell.getRow());
        return col;
    }

    protected void updateMaxCellRowIndex(final int r)
    {
        if (maxCellRowIndex < r)
        {
            maxCellRowIndex = r;
        }
    }

    protected int getMaxCellRowIndex()
    {
        return this.maxCellRowIndex;
    }

    protected List<Integer> getHiddenCols()
    {
        return this.sheetDesc.getHiddenCols();
    }

    protected List<Integer> getHiddenRows()
    {
        return this.sheetDesc.getHiddenRows();
    }

    /**
     * Keeps a cell inside the sheet's range. Hidden columns and rows drop it only when the
     * matching show flag is false.
     */
    protected boolean shouldKeepCell(final XLSXCell curCell)
    {
        boolean keep = false;
        final int row = curCell.getRow();
        final int col = curCell.getColumn();
        keep = isInZone(curCell.getRow(), curCell.getColumn(), sheetDesc.getRangeInfo());

        if (keep)
        {
            keep = showHiddenCols || !this.getHiddenCols().contains(col);
        }
        if (keep)
        {
            keep = showHiddenRows || !this.getHiddenRows().contains(row);
        }
        return keep;
    }

    /**
     *
     * @param row
     * @param col
     * @param range
     * @return true if cell (row,col) is inside range, or if range is null
     */
    private static boolean isInZone(final int row, final int col, final RangeInfo range)
    {
        boolean inRange = false;
        if (range == null)
        {
            inRange = true;
            // default, not specified
        }
        else if ((range.getColIndex1() <= col) && (col <= range.getColIndex2()))
        {
            // Bounds are inclusive on both sides, e.g. columns 1 to 3 accept column 3.
            if ((range.getRowIndex1() <= row) && (row <= range.getRowIndex2()))
            {
                inRange = true;
            }
        }
        return inRange;
    }

    protected void setCell(final XLSXCell cell) throws SAXException
    {
        // Stores the cell in its column and offers its text for column naming.
        addCellInColumn(cell);
        completeFirstRowContent(cell);
    }

    protected void completeFirstRowContent(final XLSXCell cell)
    {
        if (this.firstRowContent == null)
        {
            // we don't process firstRowContent, skipping it
            return;
        }
        // Pads with empty strings so the list index equals the column index, e.g. cells in columns
        // 0 and 3 give [a, "", "", d].
        final int numCol = cell.getColumn();
        while (firstRowContent.size() < numCol)
        {
            firstRowContent.add("");// fill in the gap
        }
        firstRowContent.add(cell.getContents());
    }

    protected XLSXCell parseCell(final Attributes attributes)
    {
        XLSXCell poiCell = null;

        // Keeps only the letters of the reference, e.g. AB12 gives AB, which getExcelColAsInt
        // turns into column 27.
        final String excelCol = attributes.getValue("r");
        String col = "";
        for (int i = 0; i < excelCol.length(); i++)
        {
            if (excelCol.charAt(i) < '0' || excelCol.charAt(i) > '9')
            {
                col += excelCol.charAt(i);
            }
        }
        final int realCol = XLSXCommon.getExcelColAsInt(col);
        // The row comes from the enclosing row element rather than the reference, e.g. row 12
        // gives index 11.
        final int realRow = currentRow - 1;
        // Cells outside the range yield null, so their v or t text is ignored later.
        if (isInZone(realRow, realCol, sheetDesc.getRangeInfo()))
        {
            // Excel cells are numbered starting at 1
            // POI requires that they start at 0
            poiCell = new XLSXCell(realRow, realCol, sheetDesc);
            try
            {
                final String formatIndex = attributes.getValue("s");
                if (formatIndex != null)
                {
                    poiCell.setFormatIndex(Integer.parseInt(formatIndex));
                }
            }
            catch (final Exception e)
            {
                // A malformed style index is only printed; the cell is still created, just without
                // a format index set.
                System.out.println(e.getMessage());
            }
            poiCell.setType(parseCellDataType(attributes));
        }
        return poiCell;
    }

    /**
     * Processes the given attributes and returns the int code of the data type of the given cell.
     *
     * @param attributes the XML attributes
     * @return the WCellType int code
     */
    private int parseCellDataType(final Attributes attributes)
    {
        final String cellType = attributes.getValue("t");
        // A missing t attribute, or any value not listed below, leaves the cell a number.
        int cellCode = WCellType.NUMBER.toInt();
        if (cellType != null)
        {
            if (cellType.equals("s"))
            {
                cellCode = WCellType.SSTSTRING.toInt();
            }
            else if (cellType.equals("b"))
            {
                cellCode = WCellType.BOOLEAN.toInt();
            }
            else if (cellType.equals("str") || cellType.equals("inlineStr"))
            {
                cellCode = WCellType.STRING.toInt();
            }
            else if (cellType.equals("e"))
            {
                cellCode = WCellType.ERROR.toInt();
            }
        }
        return cellCode;

    }

    protected void parseHiddenRow(final Attributes attributes)
    {
        final String hidden = attributes.getValue("hidden");
        // Only hidden="1" marks a row, and the value stored is the row's r attribute as written.
        if (hidden != null && hidden.equals("1"))
        {
            final String row = attributes.getValue("r");
            final int indextoadd = Integer.parseInt(row);
            this.getHiddenRows().add(indextoadd);
        }
    }

    protected void parseHiddenCols(final Attributes attributes)
    {
        // <col min="7" max="8" width="9.140625" style="2" hidden="1" customWidth="1"/>
        final String hidden = attributes.getValue("hidden");
        if (hidden != null && hidden.equals("1"))
        {
            final String min = attributes.getValue("min");
            final String max = attributes.getValue("max");
            // Bounds are clamped to 1 and to the 2007 format's column count, then stored 0-based:
            // min 7 and max 8 add 6 and 7.
            final int minimum = Math.max(Integer.parseInt(min), 1);
            final int maximum = Math.min(Integer.parseInt(max), SpreadsheetVersion.EXCEL2007.getMaxColumns());
            for (int i = minimum; i <= maximum; i++)
            {
                this.getHiddenCols().add(i - 1);
            }
        }
    }

    protected boolean isFirstRow()
    {
        // The zero check keeps this false before any row element has been seen.
        return currentRow != 0 && currentRow == sheetDesc.getInitialFirstRow();
    }

    protected boolean isLastRow()
    {
        return currentRow == sheetDesc.getInitialLastRow();
    }

    protected boolean shouldStartRead()
    {
        // Rows before the initial first row are skipped: their cells are not parsed and they are
        // not counted.
        return currentRow >= sheetDesc.getInitialFirstRow();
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
            currentRow = Integer.parseInt(attributes.getValue("r"));
            parseHiddenRow(attributes);
        }
        else if (qName.equals("col"))
        {
            parseHiddenCols(attributes);
        }
        // Cleared at every start tag, so the text read at a v or t end belongs to that element
        // alone.
        lastContents.setLength(0);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException
    {
        if (qName.equals("sheetData"))
        {
            // currentRow holds the last 1-based row number, which equals the row count up to it.
            this.sheetDesc.setRows(currentRow);
            // Throwing is how parsing stops; the parser sends no further events after it.
            throw new SAXException("finished");
        }
        else if (qName.equals("row"))
        {
            this.sheetDesc.initFirstRow(currentRow);
            if (shouldStartRead())
            {
                readLines++;

                // Column names are built only once the first row has ended, since only then is its
                // text complete.
                if (isFirstRow() && isFirstRowAsName())
                {
                    setColumnsName();
                }
            }
            // The check runs after the row is counted. With a chunk size of 50, parsing stops at
            // the end of the 51st counted row, whose cells are already stored.
            if (readLines > getChunkSize())
            {
                this.sheetDesc.setRows(currentRow);
                throw new SAXException("finished");
            }
        }
        else if (qName.equals("v") || qName.equals("t")) // t is the string element, v is the cell value
        {
            if (curCell != null)
            {
                // Process the last contents
                if (curCell.getType() == WCellType.SSTSTRING)
                {
                    // For shared strings the text is an index into the shared strings; text that
                    // is not an integer throws NumberFormatException.
                    final int sstIndex = Integer.parseInt(lastContents.toString());
                    curCell.setSharedStringIndex(sstIndex);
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
            // Clearing the cell at its end stops a later v or t outside any cell from reusing it.
            curCell = null;
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException
    {
        // One element's text can arrive in several calls, so it is appended rather than replaced.
        lastContents.append(ch, start, length);
    }
}
