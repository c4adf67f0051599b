/*
 * Turns a range expression into a list of InternalRange corners, and offers static helpers for
 * named-range values and for row-only or column-only references. The constructor keeps the raw
 * string and calls parse, which splits on ';' (or on ',' when that yields one token). Each token
 * is reduced through nameRangeValueToFreehandValue and handed to processRange, which splits it
 * into top-left and bottom-right cell names. An InternalRange later resolves its corners to
 * InternalCellIndex values from explicit WCell objects, from cell names via WCellReferenceHelper,
 * or from a RangeInfo.
 */
package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.poi.WCell;
import com.torvevia.ds.excel.poi.WCellReferenceHelper;
import com.torvevia.ds.excel.poi.WRange;
import com.torvevia.ds.excel.poi.WSheet;
import com.sap.tracelog.TraceLog;

import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

public class RangeParser {

    // ';'-separated range zones
    public static String RANGEZONE_SEP1_STR = ";";

    // ','-separated range zones
    public static char RANGEZONE_SEP2 = ',';
    public static String RANGEZONE_SEP2_STR = ",";
    public static String QUOTE_STR = "'";
    public static String DOUBLEQUOTE_STR = "''";

    public static char SHEETNAME_SEP = '!';

    public static char QUOTE = '\'';

    public static char INTERRANGE_SEP = ':';

    public static String CELL_SEP = "$";

    public static String EMPTY_STRING = "";

    public static String INVALID_RANGE_MESSAGE = "malformed range";

    /**
     * Filled by parse in token order; getRanges hands out this same Vector, so callers see it and
     * can change it.
     */
    private Vector<InternalRange> _ranges = null;
    private String _rangeString = "";

    public RangeParser(String rangeExpr) throws Exception {
        _ranges = new Vector<InternalRange>();
        _rangeString = rangeExpr;
        parse(rangeExpr);
    }

    public Collection<InternalRange> getRanges() {
        return _ranges;
    }

    public String getRangeString() {
        return _rangeString;
    }

    /**
     * True only when exactly one range was parsed and its sheet name is null, empty or equal to
     * sheetName ignoring case; two or more ranges, or none, give false.
     */
    public boolean checkSheet(String sheetName) {
        if (_ranges.size() != 1) {
            return false;
        }
        InternalRange range = _ranges.elementAt(0);
        String name = range.getSheetName();
        if (name != null && name.length() != 0 && !name.equalsIgnoreCase(sheetName)) {
            return false;
        }
        return true;
    }

    /**
     * Accepts only '0' to '9'; an empty string passes because the loop never runs.
     */
    private static boolean isRowDescriptor(String str) {
        int len = str.length();
        for (int i = 0; i < len; i++) {
            if ((str.charAt(i) > '9') || (str.charAt(i) < '0')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts every character from 'A' to 'z' in code order, so upper and lower case letters both
     * pass; an empty string also passes.
     */
    private static boolean isColumnDescriptor(String str) {
        int len = str.length();
        for (int i = 0; i < len; i++) {
            if ((str.charAt(i) > 'z') || (str.charAt(i) < 'A')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strips one leading '=', drops everything up to and including the first ',', then splits off
     * the sheet. When a sheet was found it returns the zone without '$' signs, otherwise the
     * reduced value unchanged. For example "=Sheet1!$A$1:$C$5" gives "A1:C5", while "$B$2" has no
     * '!' and comes back as "$B$2". A reduced value of one character or none throws through
     * split2SheetNameAndRangeZone.
     */
    public static String nameRangeValueToFreehandValue(String rangeValue) throws Exception {
        StringBuilder freehandRange = new StringBuilder();
        if (rangeValue.startsWith("=") && rangeValue.length()>1) {
            rangeValue = rangeValue.substring(1);
        }
        int pos = rangeValue.indexOf(RANGEZONE_SEP2);
        if (pos > -1) {
            rangeValue = rangeValue.substring(pos + 1);
        }
        String[] sheetInfo = split2SheetNameAndRangeZone(rangeValue);
        if (sheetInfo.length > 1) {
            for (int i = 0; i < sheetInfo[1].length(); i++) {
                if (sheetInfo[1].charAt(i) != CELL_SEP.charAt(0)) {
                    freehandRange.append(sheetInfo[1].charAt(i));
                }
            }
            return freehandRange.toString();
        }
        return rangeValue;
    }

    /**
     * Uses the same '=' and ',' reduction as nameRangeValueToFreehandValue; with no '!' the first
     * element is the whole reduced value, so "=A1:B2" returns "A1:B2" rather than a sheet name.
     */
    public static String nameRangeValueToSheetName(String rangeValue) throws Exception {
        if (rangeValue.startsWith("=") && rangeValue.length()>1) {
            rangeValue = rangeValue.substring(1);
        }
        int pos = rangeValue.indexOf(RANGEZONE_SEP2);
        if (pos > -1) {
            rangeValue = rangeValue.substring(pos + 1);
        }
        String[] sheetInfo = split2SheetNameAndRangeZone(rangeValue);
        return sheetInfo[0];
    }

    /**
     * Returns {sheet, zone}, or {str} alone when there is no '!'. Input of one character or none
     * always throws. For a quoted name, the last quote in the string closes it, a doubled quote
     * becomes one, and a '!' and a non-empty zone must follow. For example, "'My ''x'''!A1" gives
     * {"My 'x'", "A1"}.
     */
    private static String[] split2SheetNameAndRangeZone(String str) throws Exception {
        int len = str.length();
        if (len > 1) {
            if (QUOTE == str.charAt(0)) {
                int pos = str.lastIndexOf(QUOTE, len - 1);
                if (pos > 0) {
                    String[] result = new String[2];
                    result[0] = str.substring(1, pos).replace("''", "'");
                    if (str.charAt(pos + 1) != SHEETNAME_SEP) {
                        throw new Exception(INVALID_RANGE_MESSAGE);
                    } else {
                        if (pos + 2 < len) {
                            result[1] = str.substring(pos + 2, len);
                            return result;
                        } else {
                            throw new Exception(INVALID_RANGE_MESSAGE);
                        }
                    }
                } else {
                    throw new Exception(INVALID_RANGE_MESSAGE);
                }
            } else {
                // Unquoted names end at the first '!'; a '!' at position 0 is not taken as a
                // separator, so "!A1" comes back whole.
                int pos = str.indexOf(SHEETNAME_SEP);
                if (pos > 0) {
                    String[] result = new String[2];
                    result[0] = str.substring(0, pos);
                    result[1] = str.substring(pos + 1, len);
                    return result;
                }
                String[] sheetInfo = new String[1];
                sheetInfo[0] = str;
                return sheetInfo;
            }
        }
        throw new Exception(INVALID_RANGE_MESSAGE);
    }

    /**
     * Row-only ends such as "3:7" gain column A and the last column from computeColumnName, so
     * with numberOfColumns 28 that is "A3:AC7". Column-only ends such as "B:D" gain row 1 and
     * numberOfColumns as the end row, so 10 gives "B1:D10". Anything else, including a zone
     * without ':' or mixed ends like "A1:C5", is returned as is.
     */
    public static String normalizeRangeReference(String rangeZone, int numberOfColumns) {
        StringBuilder returnString = new StringBuilder();
        // check if both ends are row numbers
        int pos;
        pos = rangeZone.indexOf(INTERRANGE_SEP);
        if (pos > -1) {
            String nameStart = rangeZone.substring(0, pos);
            String nameEnd = rangeZone.substring(pos + 1, rangeZone.length());

            if (isRowDescriptor(nameStart) && isRowDescriptor(nameEnd)) {
                returnString.append('A');
                returnString.append(nameStart);
                returnString.append(INTERRANGE_SEP);

                // compute last colnum
                char[] columnName = computeColumnName(numberOfColumns);
                // Letters left as '\0' are skipped, so a one-letter name adds one character and a
                // count of 260 or more adds none.
                if (columnName[0] > 0) {
                    returnString.append(columnName[0]);
                }
                if (columnName[1] > 0) {
                    returnString.append(columnName[1]);
                }
                returnString.append(nameEnd);
            } else {
                if (isColumnDescriptor(nameStart) && isColumnDescriptor(nameEnd)) {
                    returnString.append(nameStart);
                    returnString.append(1);
                    returnString.append(INTERRANGE_SEP);
                    returnString.append(nameEnd);
                    returnString.append(numberOfColumns);
                } else {
                    return rangeZone;
                }
            }
        } else {
            return rangeZone;
        }
        return returnString.toString();
    }

    // builds a one- or two-letter column name; unused letters stay '\0'
    private static char[] computeColumnName(int numberOfColumns) {
        short base;
        char[] columnName = new char[2];
        columnName[0] = 0;
        columnName[1] = 0;
        // base is the count of whole 26s. Below 26 gives one letter 'A' + n, so 3 gives 'D'. From
        // 26 to 259 it gives the letter for base followed by 'A' + n % 26, so 55 has base 2 and
        // remainder 3 and yields "BD".
        base = (short) (numberOfColumns / 26);
        if (base < 1) {
            columnName[0] = (char) ('A' + numberOfColumns);
        } else if ((1 <= base) && (base < 2)) {
            columnName[0] = 'A';
            columnName[1] = (char) ('A' + numberOfColumns % 26);
        } else if ((2 <= base) && (base < 3)) {
            columnName[0] = 'B';
            columnName[1] = (char) ('A' + numberOfColumns % 26);
        } else if ((3 <= base) && (base < 4)) {
            columnName[0] = 'C';
            columnName[1] = (char) ('A' + numberOfColumns % 26);
        } else if ((4 <= base) && (base < 5)) {
            columnName[0] = 'D';
            columnName[1] = (char) ('A' + numberOfColumns % 26);
        } else if ((5 <= base) && (base < 6)) {
            columnName[0] = 'E';
            columnName[1] = (char) ('A' + numberOfColumns % 26);
        } else if ((6 <= base) && (base < 7)) {
            columnName[0] = 'F';
            columnName[1] = (char) ('A' + numberOfColumns % 26);
        } else if ((7 <= base) && (base < 8)) {
            columnName[0] = 'G';
            columnName[1] = (char) ('A' + numberOfColumns % 26);
        } else if ((8 <= base) && (base < 9)) {
            columnName[0] = 'H';
            columnName[1] = (char) ('A' + numberOfColumns % 26);
        } else if ((9 <= base) && (base < 10)) {
            columnName[0] = 'I';
            columnName[1] = (char) ('A' + numberOfColumns % 26);
        }
        return columnName;
    }

    private void parse(String rangesStr) throws Exception {
        StringTokenizer st = new StringTokenizer(rangesStr, RANGEZONE_SEP1_STR);
        // One ';' token means no ';' split happened, so the whole string is split on ',' instead.
        if (st.countTokens() == 1) {
            st = new StringTokenizer(rangesStr, RANGEZONE_SEP2_STR);
        }
        while (st.hasMoreTokens()) {
            String rangeStr = st.nextToken();
            // Each token is reduced first, so when it names a sheet the prefix and '$' signs are
            // gone before processRange sees it.
            String freeRangeStr = nameRangeValueToFreehandValue(rangeStr);
            _ranges.add(processRange(freeRangeStr));
        }
    }

    private InternalRange processRange(String zone) throws Exception {
        TraceLog.M("processing range '" + zone + "'");
        String sheetName = "";
        if (zone.startsWith("=") && zone.length()>1) {
            zone = zone.substring(1);
        }
        // Text before the first '!' becomes the sheet name, losing one pair of surrounding quotes,
        // so "'Q1'!A1" gives Q1.
        int pos = zone.indexOf(SHEETNAME_SEP);
        if (pos != -1) {
            sheetName = zone.substring(0, pos);
            if (sheetName.startsWith(QUOTE_STR) && sheetName.endsWith(QUOTE_STR)) {
                sheetName = sheetName.substring(1, sheetName.length() - 1);
            }
        }
        // With no '!' pos is -1, so this only rejects an empty zone; with one, it rejects a zone
        // that ends at the '!'.
        if (zone.length() <= pos + 1) {
            throw new Exception("malformed cell reference");
        }
        String topLeft = EMPTY_STRING;
        String bottomRight = EMPTY_STRING;
        // Without ':' the zone is a single cell and both corners share it; otherwise the text on
        // either side of the first ':' gives the two corners, so "A1:C5" gives A1 and C5.
        pos = zone.indexOf(INTERRANGE_SEP);
        if (pos == -1) {
            topLeft = formatCellName(zone);
            bottomRight = topLeft;
        } else {
            topLeft = formatCellName(zone.substring(0, pos));
            bottomRight = formatCellName(zone.substring(pos + 1));
        }
        TraceLog.M("topLeft = '" + topLeft + "'");
        TraceLog.M("bottomRight = '" + bottomRight + "'");
        return new InternalRange(sheetName, topLeft, bottomRight);
    }

    /**
     * Drops text up to and including the first double quote unless that quote is the last
     * character, then one trailing double quote, then one leading '$' when more follows. Inner '$'
     * signs stay, so "$B$2" wrapped in double quotes becomes B$2.
     */
    private static String formatCellName(String cellName) {
        String returnValue = cellName;
        int length = cellName.length();
        int pos = returnValue.indexOf("\"");
        if (pos != -1 && pos < length - 1) {
            returnValue = returnValue.substring(pos + 1);
        }
        pos = returnValue.endsWith("\"") ? returnValue.length() - 1 : -1;
        if (pos != -1) {
            returnValue = returnValue.substring(0, pos);
        }
        pos = returnValue.startsWith(CELL_SEP) ? returnValue.length() : -1;
        if (pos != -1) {
            if (returnValue.length() > 1) {
                returnValue = returnValue.substring(1);
            }
        }
        return returnValue;
    }

    /**
     * Holds a sheet name and the two corners of one range in one of three forms, set by which
     * constructor was used: cell names, WCell objects, or a RangeInfo. Names from the first
     * constructor pass through formatCellName again.
     */
    public static class InternalRange {

        private String _sheetName = EMPTY_STRING;
        private String _topLeftCellName = EMPTY_STRING;
        private String _bottomRightCellName = EMPTY_STRING;
        private WCell _topLeftCell = null;
        private WCell _bottomRightCell = null;
        private RangeInfo _rangeInfo = null;
        
        public InternalRange(String sheetName, String topLeft, String bottomRight) {
            _sheetName = sheetName;
            _topLeftCellName = formatCellName(topLeft);
            _bottomRightCellName = formatCellName(bottomRight);
        }

        public InternalRange(String sheetName, WCell topLeftCell, WCell bottomRightCell) {
            _sheetName = sheetName;
            _topLeftCell = topLeftCell;
            _bottomRightCell = bottomRightCell;
        }
        
        public InternalRange(String sheetName, RangeInfo ri) {
            _sheetName = sheetName;
            _rangeInfo = ri;
        }
        
        public String getSheetName() {
            return _sheetName;
        }

        public String getTopLeftCellName() {
            return _topLeftCellName;
        }

        public String getBottomRightCellName() {
            return _bottomRightCellName;
        }

        /**
         * Checks the forms in order. A stored WCell wins. A null or empty name falls back to the
         * RangeInfo, which only the RangeInfo constructor sets. Otherwise the name is parsed by
         * WCellReferenceHelper.
         */
        public InternalCellIndex getTopLeftCell(WSheet sh) {
            InternalCellIndex ici = new InternalCellIndex();
            if (_topLeftCell != null) {
                ici.colIndex = _topLeftCell.getColumn();
                ici.rowIndex = _topLeftCell.getRow();
                return ici;
            }
            if (getTopLeftCellName() == null || getTopLeftCellName().length() == 0) {
                ici.colIndex = _rangeInfo.getColIndex1();
                ici.rowIndex = _rangeInfo.getRowIndex1();
                return ici;                    
            } 
            ici.colIndex = WCellReferenceHelper.getColumn(getTopLeftCellName());
            ici.rowIndex = WCellReferenceHelper.getRow(getTopLeftCellName());
            return ici;
        }

        /**
         * Same order of sources as getTopLeftCell, using the second corner of the RangeInfo.
         */
        public InternalCellIndex getBottomRightCell(WSheet sh) {
            InternalCellIndex ici = new InternalCellIndex();
            if (_bottomRightCell != null) {
                ici.colIndex = _bottomRightCell.getColumn();
                ici.rowIndex = _bottomRightCell.getRow();
                return ici;
            }
            if (getBottomRightCellName() == null || getBottomRightCellName().length() == 0) {
                ici.colIndex = _rangeInfo.getColIndex2();
                ici.rowIndex = _rangeInfo.getRowIndex2();
                return ici;
            } 
    
            ici.colIndex = WCellReferenceHelper.getColumn(getBottomRightCellName());
            ici.rowIndex = WCellReferenceHelper.getRow(getBottomRightCellName());
            return ici;
        }
    }

    /**
     * Plain holder for a resolved column and row; both start at 0.
     */
    public static class InternalCellIndex {
        public int colIndex = 0;
        public int rowIndex = 0;
    }

    /**
     * Stores the WRange's top-left and bottom-right cells, which the corner getters then read
     * before any name.
     */
    public static RangeParser.InternalRange createFromRange(String sheetName, WRange wr) throws Exception {
        return new InternalRange(sheetName, wr.getTopLeft(), wr.getBottomRight());
    }

    /**
     * Builds a range whose cell names stay empty, so its corners come from the RangeInfo indexes.
     */
    public static RangeParser.InternalRange createFromRange(String sheetName, RangeInfo ri) throws Exception {
        return new InternalRange(sheetName, ri);
    }

}
