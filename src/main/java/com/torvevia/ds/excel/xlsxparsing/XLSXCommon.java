package com.torvevia.ds.excel.xlsxparsing;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.hssf.record.common.UnicodeString;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class XLSXCommon
{
    public static XMLReader createXMLReader() throws SAXException, ParserConfigurationException
    {
        final SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // Do not resolve external entities or DTDs from the parsed documents
        saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final SAXParser saxParser = saxFactory.newSAXParser();
        return saxParser.getXMLReader();
    }

    /**
     * Transforms an excel column name to the int value matching
     * the column letter(s).
     *
     * @param excelCol a string representing the column letters in excel.
     * @return the 0-based index of the column.
     */
    public static int getExcelColAsInt(final String excelCol)
    {
        // Start at -1 so that "A" maps to 0
        int retval = -1;
        for (int position = 0; position < excelCol.length(); position++)
        {
            // Each letter is a base-26 digit where 'A' counts as 1
            retval = (retval + 1) * 26 + excelCol.charAt(position) - 'A';
        }
        return retval;
    }

    /**
     * Returns a cleaned cell content according to its time or date format.
     * Numeric values that could not be converted are prefixed with "@d<".
     *
     * @param cellcontent the raw cell content
     * @param cellformat the excel format of the cell
     * @return a cleaned string representation of the cell content.
     */
    public static String getCleanedValue(final UnicodeString cellcontent, final String cellformat)
    {
        String contents = "";

        // We have a time cell!
        if (cellformat.indexOf('h') > -1 && cellformat.indexOf('m') > -1 && cellformat.indexOf('y') == -1 && cellformat.indexOf('a') == -1)
        {
            try
            {
                // Translate the double result to the date
                final Double doubleValue = Double.parseDouble(cellcontent.getString());
                final Date dateValue = HSSFDateUtil.getJavaDate(doubleValue);

                // Now translate the format from excel to Java
                String format = cellformat;
                format = format.replaceAll(";@", "");
                format = format.replaceAll("AM/PM", "a");
                // With an AM/PM marker the hours count to 12, otherwise to 24.
                format = format.replaceAll("hh", cellformat.indexOf("AM/PM") > -1 ? "hh" : "H");

                final SimpleDateFormat s = new SimpleDateFormat(format);
                contents = s.format(dateValue);
            }
            catch (final Exception e)
            {
                try
                {
                    final Double d = Double.parseDouble(cellcontent.getString());
                    contents = "@d<" + cellcontent.getString();
                }
                catch (final Exception e2)
                {
                    contents = cellcontent.getString();
                }
            }
        }
        // Date
        else if (cellformat.indexOf('m') > -1 && cellformat.indexOf('d') > -1)
        {
            try
            {
                // Translate the date format from excel to java
                Date d = null;
                if (cellformat.indexOf('@') > -1)
                {
                    String format = cellformat;
                    format = format.replaceAll(";@", "");
                    if (format.length() > 0 && format.charAt(0) == '[' && format.indexOf(']') > -1)
                    {
                        format = format.substring(format.indexOf(']') + 1);
                    }
                    String tempformat = "";
                    for (int i = 0; i < format.length(); i++)
                    {
                        final char c = format.charAt(i);
                        if (c != '\\')
                        {
                            // Before any hour an Excel 'm' is the month, Java's 'M'; after it, minutes.
                            tempformat += (c == 'm' && tempformat.indexOf('h') < 0) ? 'M' : c;
                        }
                    }
                    final SimpleDateFormat sdf = new SimpleDateFormat(tempformat);
                    d = sdf.parse(cellcontent.getString());
                    contents = ((long) HSSFDateUtil.getExcelDate(d)) + "";
                }
                else
                {
                    final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                    d = sdf.parse(cellcontent.getString());
                    contents = ((long) HSSFDateUtil.getExcelDate(d)) + "";
                }
            }
            catch (final Exception e)
            {
                try
                {
                    final Double d = Double.parseDouble(cellcontent.getString());
                    contents = "@d<" + cellcontent.getString();
                }
                catch (final Exception e2)
                {
                    contents = cellcontent.getString();
                }
            }

        }
        else
        {
            // Default case.
            contents = cellcontent.getString();
        }
        return contents;
    }
}
