/*
 * Wraps one POI cell, possibly null, and turns its value into text or a WCellType. getContents and
 * getType switch on the cell's stored type. Formula cells go first to a cached-result path, which
 * VLOOKUP formulas always use, and otherwise to the FormulaEvaluator the sheet hands in through
 * setFormulaEvaluator. Numbers and dates are formatted with a Format that getFormat builds from
 * the cell's data format. Failures while reading formulas are logged and become marker strings or
 * UNDEFINED instead of propagating.
 */
package com.torvevia.ds.excel.poi;

import com.sap.tracelog.TraceLog;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

public class WCell extends AbstractCell
{


    private Cell cell = null;
    /**
     * While null, evaluation is skipped: getNonCachedFormulaValue returns an empty string and
     * getFormulaType relies on the cached result alone.
     */
    private FormulaEvaluator formulaEvaluator = null;

    /**
     * Static Object Constants
     */
    private static final String ERROR = "ERROR";
    private static final String FORMULA_VLOOKUP = "VLOOKUP";
    /**
     * Marker text that getNonCachedFormulaValue returns when reading or evaluating the formula
     * throws.
     */
    private static final String CELL_ERROR = "#CELL_ERROR#";
    private static final String EMPTY_STRING = "";


    public WCell(Cell cell)
    {
        // A null cell has no indexes to read, so row and column start at 0.
        super((cell != null) ? cell.getRowIndex() : 0, (cell != null) ? cell.getColumnIndex() : 0);
        this.cell = cell;
    }


    /**
     * @return - returns string value of cell regardless of the type and format
     *         of the cell.
     * @see com.torvevia.ds.excel.poi.AbstractCell#getContents()
     */
    public String getContents()
    {
        // A missing cell reads as empty, so absent positions can be read without a null check.
        if (cell == null)
        {
            return EMPTY_STRING;
        }

        switch (cell.getCellType())
        {
            case Cell.CELL_TYPE_NUMERIC:
                // Date-formatted numbers use the cell's format only when it is a SimpleDateFormat;
                // any other format falls back to POI's own toString of the cell.
                if (DateUtil.isCellDateFormatted(cell))
                {
                    Format f = getFormat();
                    if (f instanceof SimpleDateFormat)
                    {
                        return ((SimpleDateFormat) f).format(cell.getDateCellValue());
                    }
                    else
                    {
                        return cell.toString();
                    }
                }

                // cell is number format
                Format fo = getFormat();
                // Plain numbers go through the same cell Format, so the text follows the number
                // format shown in the sheet (with format 0.00, 3.5 becomes 3.50).
                return fo.format(cell.getNumericCellValue());
            case Cell.CELL_TYPE_STRING:
                return cell.getRichStringCellValue().getString();
            case Cell.CELL_TYPE_FORMULA:
                return getFormulaValue();
            case Cell.CELL_TYPE_BLANK:
                return EMPTY_STRING;
            case Cell.CELL_TYPE_BOOLEAN:
                // Booleans read as "1" or "0" here, as on the evaluated-formula path, while the
                // cached-formula path gives "true" or "false".
                return cell.getBooleanCellValue() ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
            case Cell.CELL_TYPE_ERROR:
                // Error cells give "ERROR " followed by the error code POI stores for the cell.
                return ERROR + " " + cell.getErrorCellValue();
            default:
                throw new IllegalArgumentException();
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.ds.excel.poi.AbstractCell#getBooleanCellValue()
     */
    public boolean getBooleanCellValue()
    {
        // Like the other typed getters, this dereferences the wrapped cell directly, so callers
        // need isValid to be true first.
        return cell.getBooleanCellValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.ds.excel.poi.AbstractCell#getDateCellValue()
     */
    public Date getDateCellValue()
    {
        return cell.getDateCellValue();
    }

    public Double getNumericCellValue()
    {
        return cell.getNumericCellValue();
    }

    /**
     * DATE and date formula cells are formatted as dates. NUMBER and number formula types go
     * through numeric formatting with the cell's format. All other types fall back to getContents.
     */
    public String getStringValue()
    {
        String sValue;
        // The type comes from getType, so a formula cell may be evaluated here just to choose
        // between date and number formatting.
        int cellType = this.getType().toInt();
        // determine the type, from type determine the format.
        if (cellType == WCellType.DATE.toInt() || cellType == WCellType.NUMBER.toInt() || cellType == WCellType.DATE_FORMULA.toInt() || cellType == WCellType.NUMBER_FORMULA.toInt())
        {
            // get the format
            Format f = getFormat();
            if (cellType == WCellType.DATE.toInt() || cellType == WCellType.DATE_FORMULA.toInt())
            {
                // Both date and number kinds read the cell's stored value, which for a formula
                // cell is its cached result, and format it with getFormat.
                sValue = f.format(this.getDateCellValue());
            }
            else
            {
                sValue = f.format(this.getNumericCellValue());
            }
        }
        else
        {
            sValue = getContents();
        }
        return sValue;
    }

    private String getFormulaValue()
    {
        try
        {
            // if vlookup function use cached value
            String vlookupFormulaVal = getVlookupFormulaVal();
            // The cached result is tried first. Only when that read returns the EMPTY_STRING
            // constant (null cell, or a blank or unrecognised cached type) is the formula
            // evaluated.
            if (vlookupFormulaVal != EMPTY_STRING)
            {
                return vlookupFormulaVal;
            }

            return getNonCachedFormulaValue();

        }
        catch (IllegalStateException ise)
        {
            return EMPTY_STRING;
        }

    }


    private String getNonCachedFormulaValue()
    {
        if (cell == null)
        {
            return EMPTY_STRING;
        }

        try
        {
            String formulaString = this.cell.getCellFormula();
            // Formulas whose text contains VLOOKUP, e.g. VLOOKUP(A1,B:C,2), are never recalculated
            // and always return the cached result.
            if ((formulaString != null) && (formulaString.indexOf(FORMULA_VLOOKUP) > -1))
            {
                return getVlookupFormulaVal();
            }
            if (this.formulaEvaluator == null)
            {
                return EMPTY_STRING; // if formulaEvaluator is null, returns an empty
                                     // value
            }

            // for all other formulas compute value
            CellValue cv = this.formulaEvaluator.evaluate(cell);
            // The evaluator computes the result and leaves the cell's stored value unchanged.
            switch (cv.getCellType())
            {
                case Cell.CELL_TYPE_NUMERIC:
                    // The evaluated value is read, not the cached one, which may be of another type.
                    if (DateUtil.isADateFormat(cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString()))
                    {
                        return DateUtil.getJavaDate(cv.getNumberValue()).toString();// as the cached path renders dates
                    }
                    // Plain numbers use Double.toString, so 3 becomes "3.0" and no cell format is
                    // applied.
                    return Double.toString(cv.getNumberValue());
                case Cell.CELL_TYPE_STRING:
                    return cv.getStringValue();
                case Cell.CELL_TYPE_BLANK:
                    return EMPTY_STRING;
                case Cell.CELL_TYPE_BOOLEAN:
                    return cv.getBooleanValue() ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
                case Cell.CELL_TYPE_ERROR:
                    // An error result reads the cell's rich text instead. If that read throws, the
                    // IllegalArgumentException raised in its place is caught by the handler below.
                    try
                    {
                        return cell.getRichStringCellValue().toString();
                    }
                    catch (Exception e)
                    {
                        throw new IllegalArgumentException();
                    }
                default:
                    throw new IllegalArgumentException();
            }
        }
        catch (RuntimeException rte)
        {
            // Every runtime failure in this method, including the IllegalArgumentExceptions from
            // the switch, is logged and becomes CELL_ERROR.
            TraceLog.Error("Error evaluating formula cell: " + rte);
            return CELL_ERROR;
        }
    }

    private String getVlookupFormulaVal()
    {

        if (cell == null)
        {
            return EMPTY_STRING;
        }

        // for vlookup formula, use the cached formula result
        try
        {
            // getCachedFormulaResultType throws IllegalStateException for a cell that holds no
            // formula; that case is logged and gives ERROR.
            switch (cell.getCachedFormulaResultType())
            {
                case Cell.CELL_TYPE_NUMERIC:

                    if (DateUtil.isCellDateFormatted(cell))
                    {
                        // Dates come out through Date.toString, not the cell format, and booleans
                        // as "true" or "false", so this text differs from getContents for the same
                        // kinds of values.
                        return cell.getDateCellValue().toString();
                    }
                    return Double.toString(cell.getNumericCellValue());
                case Cell.CELL_TYPE_STRING:
                    return cell.getStringCellValue();
                case Cell.CELL_TYPE_BOOLEAN:
                    return Boolean.toString(cell.getBooleanCellValue());
                case Cell.CELL_TYPE_ERROR:
                    return ERROR + " " + cell.getErrorCellValue();
                default:
                    // Blank and any other cached type give EMPTY_STRING, which getFormulaValue
                    // takes as the signal to evaluate.
                    return EMPTY_STRING;
            }

        }
        catch (IllegalStateException ise)
        {
            TraceLog.Error("Error getting cell content: " + ise);
            return ERROR;
        }
    }

    /**
     * Determines the type of the value produced by a formula cell.
     */
    public WCellType getFormulaType()
    {
        if (cell == null)
        {
            return WCellType.UNDEFINED;
        }

        try
        {
            // When the cached result type lies in the NUMERIC-to-ERROR constant range, the type
            // comes from the cached result without evaluating. The formula text and the evaluator
            // are consulted only otherwise.
            if ((cell.getCachedFormulaResultType() >= Cell.CELL_TYPE_NUMERIC) && (cell.getCachedFormulaResultType() <= Cell.CELL_TYPE_ERROR))
            {
                return getVlookupFormulaType();
            }
            String formulaString = this.cell.getCellFormula();
            if ((formulaString != null) && (formulaString.indexOf(FORMULA_VLOOKUP) > -1))
            {
                return getVlookupFormulaType();
            }
            if (this.formulaEvaluator != null)
            {
                CellValue cv = this.formulaEvaluator.evaluate(cell);
                // Evaluated errors and blanks give UNDEFINED here, while the cached path maps
                // errors to ERROR. String results give STRING, since there is no separate
                // string-formula kind.
                switch (cv.getCellType())
                {
                    case Cell.CELL_TYPE_NUMERIC:
                        if (DateUtil.isCellDateFormatted(cell))
                        {
                            return WCellType.DATE_FORMULA;
                        }
                        return WCellType.NUMBER_FORMULA;
                    case Cell.CELL_TYPE_STRING:
                        return WCellType.STRING;
                    case Cell.CELL_TYPE_BOOLEAN:
                        return WCellType.BOOLEAN_FORMULA;
                    default:
                        return WCellType.UNDEFINED;
                }
            }

        }
        catch (RuntimeException rte)
        {
            // Failures are logged, and the method then falls through to UNDEFINED.
            TraceLog.Error("Error evaluating formula cell: " + rte);
        }

        return WCellType.UNDEFINED;
    }

    private WCellType getVlookupFormulaType()
    {
        if (cell == null)
        {
            return WCellType.UNDEFINED;
        }

        // for vlookup formula, use the cached formula result
        switch (cell.getCachedFormulaResultType())
        {
            case Cell.CELL_TYPE_NUMERIC:
                if (DateUtil.isCellDateFormatted(cell))
                {
                    return WCellType.DATE_FORMULA;
                }
                return WCellType.NUMBER_FORMULA;
            case Cell.CELL_TYPE_STRING:
                return WCellType.STRING;
            case Cell.CELL_TYPE_BOOLEAN:
                return WCellType.BOOLEAN_FORMULA;
            case Cell.CELL_TYPE_ERROR:
                return WCellType.ERROR;
            default:
                return WCellType.UNDEFINED;
        }
    }

    public boolean isHidden()
    {
        if (cell != null)
        {
            // Reads the hidden flag of the cell's style; a missing cell is never hidden.
            return this.cell.getCellStyle().getHidden();
        }
        else
        {
            return false;
        }
    }

    public int getRow()
    {
        // The live POI indexes take priority over the stored ones. The stored values, 0 unless
        // set, apply only to a null cell.
        if (cell == null)
            return super.getRow();
        return this.cell.getRowIndex();
    }

    public int getColumn()
    {
        if (cell == null)
            return super.getColumn();
        return this.cell.getColumnIndex();
    }

    public WCellType getType()
    {
        // A null cell is UNDEFINED, not BLANK, which keeps missing positions apart from empty
        // cells.
        if (cell == null)
            return WCellType.UNDEFINED;

        WCellType ret = null;
        switch (cell.getCellType())
        {
            case Cell.CELL_TYPE_STRING:
                ret = WCellType.STRING;
                break;
            case Cell.CELL_TYPE_NUMERIC:
            {
                // Numeric cells split by format: a date format gives DATE, and anything else gives
                // NUMBER.
                if (DateUtil.isCellDateFormatted(cell))
                {
                    ret = WCellType.DATE;
                }
                else
                {
                    ret = WCellType.NUMBER;
                }
            }
                break;
            case Cell.CELL_TYPE_BLANK:
                ret = WCellType.BLANK;
                break;
            case Cell.CELL_TYPE_BOOLEAN:
                ret = WCellType.BOOLEAN;
                break;
            case Cell.CELL_TYPE_ERROR:
                ret = WCellType.ERROR;
                break;
            case Cell.CELL_TYPE_FORMULA:
                // Formula cells report the kind of their result. For example, a formula yielding a
                // number in a non-date format gives NUMBER_FORMULA.
                ret = getFormulaType();
                break;

            default:
                ret = WCellType.UNDEFINED;
                break;
        }
        return ret;
    }

    public String getCellFormat()
    {
        if (cell == null)
        {
            return EMPTY_STRING;
        }

        // Returns the pattern text of the cell style's data format, e.g. "0.00".
        return cell.getCellStyle().getDataFormatString();
    }

    public boolean isValid()
    {
        return cell != null;
    }

    public void setFormulaEvaluator(FormulaEvaluator formulaEvaluator)
    {
        this.formulaEvaluator = formulaEvaluator;
    }

    /**
     * Builds a new DataFormatter on each call and asks it for a Format that matches the cell's
     * data format. When none is produced, the formatter's default for the cell is used. Requires a
     * non-null cell.
     */
    protected Format getFormat()
    {
        Format f;
        DataFormatter df = new DataFormatter();
        f = df.createFormat(cell);
        if (f == null)
        {
            // get default format
            f = df.getDefaultFormat(cell);
        }
        return f;
    }
}
