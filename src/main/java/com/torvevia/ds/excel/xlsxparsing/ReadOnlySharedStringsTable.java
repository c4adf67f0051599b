package com.torvevia.ds.excel.xlsxparsing;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class reads in the shared strings table found in the .xlsx package,
 * using SAX 2. All formatting information is thrown away and phonetic runs
 * are skipped.
 */
public class ReadOnlySharedStringsTable extends DefaultHandler
{
    private int              count;
    private int              uniqueCount;
    private List<String>     _strings;

    /**
     * The character data of the currently processed &lt;t&gt; element
     */
    private StringBuffer     characters;

    /**
     * Processed rich text runs are appended to this buffer
     */
    private StringBuffer     currentString;

    /**
     * Set to true once a &lt;t&gt; element has been opened
     */
    private boolean          tIsOpen;

    /**
     * Set to true, if between &lt;si&gt; and &lt;/si&gt; and outside a phonetic run
     */
    private boolean          bWaitingString;

    /**
     * Create a new SharedStringsTable and read the data from the XLSX package
     */
    public ReadOnlySharedStringsTable(final OPCPackage pkg) throws IOException, SAXException, ParserConfigurationException
    {
        final ArrayList<PackagePart> parts = pkg.getPartsByContentType(XSSFRelation.SHARED_STRINGS.getContentType());
        if (parts != null && parts.size() > 0)
        {
            readFrom(parts.get(0).getInputStream());
        }
    }

    /**
     * Create a new SharedStringsTable and read the data from the given package part
     */
    public ReadOnlySharedStringsTable(final PackagePart part, final PackageRelationship rel) throws IOException, SAXException, ParserConfigurationException
    {
        readFrom(part.getInputStream());
    }

    /**
     * Read this shared strings table from an XML file, then close the stream.
     * 
     * @param is
     *            The input stream containing the XML document.
     * @throws IOException if an error occurs while reading.
     * @throws SAXException if parsing the XML data fails.
     * @throws ParserConfigurationException if the parser cannot be created.
     */
    public void readFrom(final InputStream is) throws IOException, SAXException, ParserConfigurationException
    {
        final InputSource sheetSource = new InputSource(is);
        final XMLReader sheetParser = XLSXCommon.createXMLReader();
        sheetParser.setContentHandler(this);
        try
        {
            sheetParser.parse(sheetSource);
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Get the total number of strings in the shared string table
     * 
     * @return number of items
     */
    public int getCount()
    {
        return count;
    }

    /**
     * Get the number of distinct strings in a shared string table
     * 
     * @return number of unique items
     */
    public int getUniqueCount()
    {
        return uniqueCount;
    }

    /**
     * Get the item at the specified index
     * 
     * @param idx
     *            index of item to fetch
     * @return the item at that index
     */
    public String getEntryAt(final int idx)
    {
        return _strings.get(idx);
    }

    /**
     * Removes all the strings read so far.
     */
    public void clearSST()
    {
        if (this.getCount() > 0 && _strings != null)
        {
            this._strings.clear();
        }
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException
    {
        if ("sst".equals(qName))
        {
            final String countStr = attributes.getValue("count");
            final String uniqueCountStr = attributes.getValue("uniqueCount");
            // Create the strings array, sized as per the (optional) counts

            if (countStr != null)
            {
                count = Integer.parseInt(countStr);
            }
            else
            {
                count = 0;
            }

            if (uniqueCountStr != null)
            {
                uniqueCount = Integer.parseInt(uniqueCountStr);
            }
            else
            {
                uniqueCount = 0;
            }

            _strings = new ArrayList<String>(uniqueCount);

            characters = new StringBuffer();
            currentString = new StringBuffer();
        }
        else if ("t".equals(qName))
        {
            characters.setLength(0);
            tIsOpen = true;
        }
        else if ("si".equals(qName))
        {
            bWaitingString = true;
            currentString.setLength(0);
        }
        else if ("rPh".equals(qName))
        {
            // Rich text reading phonetic information, ignore all the chars
            bWaitingString = false;
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException
    {
        if ("t".equals(name))
        {
            if (bWaitingString)
            {
                currentString.append(characters.toString());
            }
        }
        else if ("si".equals(name))
        {
            // Only add non phonetic strings
            if (bWaitingString)
            {
               _strings.add(currentString.toString());
                bWaitingString  = false;
            }
        }
        else if ("rPh".equals(name))
        {
            // Re enable reading again, after phonetic
            bWaitingString = true;
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException
    {
        if (tIsOpen)
        {
            characters.append(ch, start, length);
        }
    }
}
