package com.torvevia.ds.excel.poi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * This class is used to contain a POI Workbook Object.
 */
public class WWorkbook
{

    private Workbook wb = null;
    public static String RANGEZONE_SEP = ";";

    public WWorkbook(Workbook wb)
    {
        this.wb = wb;
    }

    /**
     * 
     * @return the wrapped POI Workbook object.
     */
    public Workbook getWorkbook()
    {
        return this.wb;
    }

    /**
     * @param sheetName
     */
    public AbstractSheet getSheet(String sheetName)
    {
        // Returns null when no sheet has that name.
        return WWorkbook.getSheet(this, sheetName);
    }
    
    /**
     * 
     * @param sheetName
     */
    public void fillSheetData(String sheetName)
    {
    }

    /**
     * 
     * @return an array of the sheet names
     */
    public String[] getSheetNames()
    {
        String[] ret = new String[wb.getNumberOfSheets()];
        for (int i = 0; i < wb.getNumberOfSheets(); i++)
        {
            ret[i] = wb.getSheetName(i);
        }
        return ret;
    }

    /**
     * 
     * @return an array of range names
     */
    public String[] getRangeNames()
    {
        int n = wb.getNumberOfNames();
        // if there only one range name and the name is _FilterDatabase, ignore
        // this name
        if (1 == n)
        {
            Name representDBName = wb.getNameAt(0);
            String nameName = representDBName.getNameName();

            if (WWorkbook.shouldSkipRangeName(nameName))
            {
                return new String[0];
            }
        }

        String[] ret = new String[n];
        for (int i = 0; i < n; i++)
        {
            ret[i] = wb.getNameAt(i).getNameName();
        }
        return ret;
    }

    /**
     * 
     * @param name
     * @return the Formula for a range/cell
     */
    public String getRangeFormulaByName(String name)
    {
        int idx = wb.getNameIndex(name);
        // "Sheet1!$A$2:$C$6"
        return wb.getNameAt(idx).getRefersToFormula();
    }

    /**
     * 
     * @param rangeName
     * @return if should skip the rnage name
     */
    protected static boolean shouldSkipRangeName(String rangeName)
    {
        // Both the prefixed and the plain form of the filter-database name count.
        if ("_xlnm._FilterDatabase".equals(rangeName) || "_FilterDatabase".equals(rangeName))
        {
            return true;
        }

        return false;
    }


    public void close()
    {
        // DO Nothing
    }

    /**
     * 
     * @param wb
     * @param sheetName
     * @return a WSheet that is associated with the excel SheetName
     */
    private static WSheet getSheet(WWorkbook wb, String sheetName)
    {
        Sheet s = wb.getWorkbook().getSheet(sheetName);
        WSheet wsheet = null;
        // Hidden flag and print area are copied from the workbook by the sheet's index.
        if (s != null)
        {
            wsheet = new WSheet(sheetName, wb);
            int idx = wb.getWorkbook().getSheetIndex(s);
            setWrapperProperties(wb.getWorkbook(), wsheet, idx);
        }
        return wsheet;
    }

    /**
     * 
     * @param wb
     * @param sheet
     * @param idx
     */
    private static void setWrapperProperties(Workbook wb, WSheet sheet, int idx)
    {
        sheet.setHidden(wb.isSheetHidden(idx));
        sheet.setPrintArea(wb.getPrintArea(idx));
    }


    /**
     * 
     * @param wb
     * @param idx
     * @return WSheet that matches the index specified
     */
    public static WSheet getSheet(WWorkbook wb, int idx)
    {
        // There is no existence check; idx must be a valid sheet index.
        String sheetName = wb.getWorkbook().getSheetName(idx);
        WSheet wsheet = new WSheet(sheetName, wb);
        setWrapperProperties(wb.getWorkbook(), wsheet, idx);
        return wsheet;
    }

    /**
     * 
     * @param wb
     * @param sheetName
     * @return the maximum rows in the <code>String</code> sheetName.
     */
    public static int getMaxRowInSheet(WWorkbook wb, String sheetName)
    {
        WSheet s = getSheet(wb, sheetName);
        // -1 signals an unknown sheet name.
        return s != null ? s.getRows() : -1;
    }

    /**
     * 
     * @param wb
     * @param sheetName
     * @return The maximum number of columns in the
     *         <code>String</code> SheetName.
     */
    public static int getMaxColumnInSheet(WWorkbook wb, String sheetName)
    {
        WSheet s = getSheet(wb, sheetName);
        // -1 signals an unknown sheet name.
        return s != null ? s.getColumns() : -1;
    }

    /**
     * Accepts any format WorkbookFactory can open. Encrypted files raise WPasswordException with
     * the cause attached, and I/O errors pass through.
     */
    public static WWorkbook getWorkbook(String fileName) throws WPasswordException, InvalidFormatException, IOException
    {
        File xlsFile = new File(fileName);
        Workbook wb = null;
        // The factory reads the whole stream, so the file is closed once the workbook is built.
        try (FileInputStream fis = new FileInputStream(xlsFile))
        {
            wb = WorkbookFactory.create(fis);
            return new WWorkbook(wb);
        }
        catch (EncryptedDocumentException ex)
        {
            WPasswordException wex = new WPasswordException(ex.getMessage());
            wex.initCause(ex);
            throw wex;
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (Throwable th)
        {
            // Every other failure, including runtime errors, becomes this generic format error.
            throw new InvalidFormatException("Invalid xls file format");
        }
    }
}
