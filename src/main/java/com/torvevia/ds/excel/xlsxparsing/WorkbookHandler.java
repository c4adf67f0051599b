/*
 * Reads the workbook part's XML. Each sheet element becomes an XLSXSheet holding its name, sheetId
 * and r:id, listed in document order, and sheets whose state is hidden or veryHidden also have
 * their names recorded. Each definedName's text is gathered across characters calls and stored
 * under its name attribute when the element ends. The results are read through the getters once
 * parsing is done.
 */
package com.torvevia.ds.excel.xlsxparsing;

import com.torvevia.ds.excel.poi.XLSXSheet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorkbookHandler extends DefaultHandler
{
    private List<String>          hiddenSheets;
    private List<XLSXSheet>             sheetsList = new ArrayList<XLSXSheet>();
    /**
     * Maps each defined name to its text in first-insertion order; a repeated name replaces the
     * value but keeps its first position.
     */
    private Map<String, String>   rangeNames;
    private boolean               waitRange;
    /**
     * Text gathered for the open definedName; reset to empty at its start and at its end.
     */
    private String                lastContent;
    private String                rangeName;

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException
    {
        if (qName.equals("definedName") && lastContent != null)
        {
            final String definition = lastContent;
            this.getRangeNames().put(rangeName, definition);
            lastContent = "";
            rangeName = "";
            waitRange = false;
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException
    {
        // Only text inside a definedName is kept; other elements' text is ignored.
        if (waitRange)
        {
            lastContent += new String(ch, start, length);
        }
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException
    {
        if (qName.equals("sheet"))
        {
            final String id = attributes.getValue("r:id");
            final String name = attributes.getValue("name");
            final String sid = attributes.getValue("sheetId");
            final XLSXSheet infoSheet = new XLSXSheet(name, null);
            infoSheet.setSheetId(sid);
            infoSheet.setSheetRid(id);

            if (sheetsList != null)
            {
                sheetsList.add(infoSheet);
            }
            final String state = attributes.getValue("state");
            if (state != null)
            {
                // Case is ignored, and both hidden states count the same.
                if (state.equalsIgnoreCase("hidden") || state.equalsIgnoreCase("veryHidden"))
                {
                    this.getHiddenSheets().add(attributes.getValue("name"));
                }
            }
        }
        else if (qName.equals("definedName"))
        {
            rangeName = attributes.getValue("name");
            lastContent = "";
            waitRange = true;
        }
    }

    public Map<String, String> getRangeNames()
    {
        // Created on first use, so callers get an empty map when the workbook has no defined
        // names.
        if (rangeNames == null)
        {
            rangeNames = new LinkedHashMap<String, String>();
        }
        return rangeNames;
    }

    public List<String> getHiddenSheets()
    {
        if (hiddenSheets == null)
        {
            hiddenSheets = new ArrayList<String>();
        }
        return hiddenSheets;
    }

    public List<XLSXSheet> getAllSheets()
    {
        return this.sheetsList;
    }

}
