package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.IDataSourceInfo;
import com.torvevia.ds.excel.IObjectInfo;
import com.torvevia.ds.excel.ObjectQualification;
import com.torvevia.ds.excel.ObjectTypes;
import com.torvevia.ds.excel.poi.AbstractCell;
import com.torvevia.ds.excel.poi.WCell;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

/**
 * Describes one sheet column: name, position, type (1 string, 2 number, 3 date time, 4 boolean),
 * qualification (0 error, 1 measure, 2 dimension) and sampled values.
 */
public class ObjectInfoImpl implements IObjectInfo
{
	/** Excel 2007 helper to help detecting date formats */
	private static XlsxCellFormatParser formatParser = new XlsxCellFormatParser(); 
	
	// object types: 1 string, 2 number, 3 date time, 4 boolean
	private String _name;
	private int _qualification;
	private int _type;
	private int _orderIndex;
	private final Collection<String> _sampledDataItems = new ArrayList<String>();
	private static final TimeZone UTC_TZ = TimeZone.getTimeZone("GMT"); 
	private static final int[] CALENDAR_FIELDS = {
		Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
		Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND
	};

	public ObjectInfoImpl()
	{
		_name = "";
		_qualification = ObjectQualification.UNDEFINED;
		_orderIndex = 0;
		// A new object defaults to the string type until populate() inspects the cells.
		_type = ObjectTypes.STRING;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String newName)
	{
		_name = newName;
	}

	/**
	 * Returns the qualification
	 * @return qualification is an int
	 */
	public int getQualification()
	{
		return _qualification;
	}

	/**
	 * Sets the qualification
	 * @param type pass the new qualification as an int
	 */
	public void setQualification(int type)
	{
		_qualification = type;
	}

	/**
	 * Sets the type
	 * @param type pass the type as an int
	 */
	public void setType(int type)
	{
		_type = type;
	}

	/**
	 * Returns the type
	 * @return type is an int.
	 */
	public int getType()
	{
		return _type;
	}

	/**
	 * Gets the order index
	 * @return the order index
	 */
	public int getOrderIndex()
	{
		return _orderIndex;
	}

	/**
	 * Sets the order index
	 * @param nIndex is the new order index
	 */
	public void setOrderIndex(int nIndex)
	{
		_orderIndex = nIndex;
	}

    public Collection<String> getSampledDataItems()
    {
	 	return _sampledDataItems;
	}
    
    /**
     * The type must be computed before the qualification and the samples, because both read _type.
     * The samples are cleared even when updateSampleDataItems is false, so a stale list is never
     * returned.
     */
    public void populate(ColumnInfo columnInfo, IDataSourceInfo dataSourceInfo, 
    		boolean updateSampleDataItems) throws Exception
    {
		setOrderIndex(columnInfo.getIndex());
    	// A null column name keeps the current name.
    	setName(columnInfo.getName() !=null ? columnInfo.getName() : _name);
    	updateObjectType(columnInfo);
    	updateQualification(columnInfo);
    	
    	_sampledDataItems.clear();
    	if(updateSampleDataItems)
		{
	    	for (AbstractCell cell : columnInfo.getCells())
	    	{
	    		String sampleDataItem = getCellValue(cell, _type);
	    		_sampledDataItems.add(sampleDataItem);
			}
		}
    }
    
    /**
     * Update object type based on the values in this column. 
     */
    private void updateObjectType(ColumnInfo columnInfo) throws Exception
    {
    	// A non-empty text cell, or a number cell formatted "@", ends the scan as string.
    	// Otherwise the last non-empty cell decides. For example, number then date cells give 3,
    	// and number then boolean give 4.
    	_type = ObjectTypes.UNDEFINED;
    	if (columnInfo.getCells().isEmpty())
    	{
    		// An empty column is treated as string.
    		_type = ObjectTypes.STRING;
    		return;
    	}
    	// Leading empty cells inherit this start value, so a column of only empty text cells ends
    	// as string.
    	int previousType = ObjectTypes.STRING;
    	for (AbstractCell cell : columnInfo.getCells())
    	{
    		int cellType = ObjectTypes.convert(cell.getType());
    		String format = getCellFormat( cell);
    		switch (cellType)
    		{
    		case ObjectTypes.STRING:
    			// empty cells keep the previous type
    			if (cell.getContents().length() == 0)
    				_type = previousType;
    			else
    			{
    				_type = ObjectTypes.STRING;
    				return;
    			}
    			break;
    		case ObjectTypes.NUMBER:
    			if (format.equals("@"))
    			{
    				_type = ObjectTypes.STRING;
    				return;
    			}
    			else if (isDateFormat(format))
    				_type = ObjectTypes.DATE;
    			else
    				_type = ObjectTypes.NUMBER;
    			break;
    		case ObjectTypes.DATE:
				_type = ObjectTypes.DATE;
    			break;
    		case ObjectTypes.BOOLEAN:
				_type = ObjectTypes.BOOLEAN;
    			break;
    		default: 
    			// empty cells keep the previous type
    			if (cell.getContents().length() == 0) 
    				_type = previousType;
    			else
    			{
    				_type = ObjectTypes.STRING;
    				return;
    			}
    			break;
    		}
    		// Carried forward so that a following empty cell keeps this type.
    		previousType = _type;
    	}
    }

    /**
     * Update the qualification based on the values in this column. 
     */
    private void updateQualification(ColumnInfo columnInfo)
    {
    	// qualifications: 0 error, 1 measure, 2 dimension
    	_qualification = ObjectQualification.UNDEFINED;
    	// An empty column is a dimension.
    	if (columnInfo.getCells().isEmpty())
    	{
    		_qualification = ObjectQualification.DIMENSION;
    		return;
    	}
       	// Only a number column loops past the first cell. It stays a measure unless some cell is
       	// formatted "@". Every other type returns a dimension on the first cell.
       	for (AbstractCell cell : columnInfo.getCells())
    	{
    		//Iterators should check the format of the cells of type 
    		//text to determine the measure qualification.
			String format = getCellFormat( cell);
			switch (_type) 
			{
			case ObjectTypes.NUMBER:
				if (format.equals("@"))
				{
					_qualification = ObjectQualification.DIMENSION;
					return;
				}
				_qualification = ObjectQualification.MEASURE;	
				break;
			case ObjectTypes.DATE:
			case ObjectTypes.BOOLEAN:
			case ObjectTypes.STRING:
				_qualification = ObjectQualification.DIMENSION;	
				return;
			default:
				_qualification = ObjectQualification.DIMENSION;
				return;//break the loop
			}
    	}
    }

    private String getCellFormat(AbstractCell cell)
    {
    	return cell.getCellFormat();
    }

    public static String getCellValue(WCell cell) throws Exception
    {
    	// Expected type 0 matches no case, so every non-empty cell comes back as its plain string
    	// value.
    	return getCellValue(cell, ObjectTypes.UNDEFINED);
    }
    
    /**
     * Get the value for a given cell as a string, converted to the expected type.
     * @param cell cell from which the value is retrieved
     * @param expectedType the object type the value is returned as
     * @return a generated string representing the cell value
     */
    public static String getCellValue( AbstractCell cell, int expectedType)
    {
        String s = "";
        int cellType = ObjectTypes.convert(cell.getType());
        // An invalid cell always yields "", whatever the expected type.
        if (!cell.isValid()) return s;
		switch( cellType){
		case ObjectTypes.STRING:
			switch( expectedType){
    		case ObjectTypes.STRING:
    			s = cell.getStringValue();
    			break;
    		case ObjectTypes.NUMBER:
    			try {
    				// Text is reparsed as a number, so "12" gives "12.0". Unparseable text gives
    				// "".
    				s = Double.toString(Double.parseDouble(cell.getContents()));
    			} catch (Throwable th) { s = "";}
    			break;
    		case ObjectTypes.DATE:
    			s = "";
    			break;
    		case ObjectTypes.BOOLEAN:
    			try {
    				// Only "true", ignoring case, gives "1"; any other text gives "0".
    				s = Boolean.parseBoolean(cell.getContents()) ? "1" : "0";
    			} catch (Throwable th) { s = "";}
    			break;
    		default:
    			s = cell.getStringValue();
    			break;
			}
    		break;
		case ObjectTypes.NUMBER:
			switch( expectedType){
			case ObjectTypes.STRING:
    			s = cell.getStringValue();
    			break;
    		case ObjectTypes.NUMBER:
    			s = Double.toString(cell.getNumericCellValue().doubleValue());
    			break;
    		case ObjectTypes.DATE:
    			// A number cell read as a date uses the cell's date value, not its numeric string.
    			s = formatDate(cell.getDateCellValue());
	        	break;		
			case ObjectTypes.BOOLEAN:
    			s = "";
	        	break;
    		default:
    			s = (cell.getStringValue());
    			break;
	        }
    		break;
		case ObjectTypes.DATE:
			switch( expectedType){
			case ObjectTypes.STRING:
    			s = cell.getStringValue();
    			break;
    		case ObjectTypes.NUMBER:
    			s = "";
    			break;
    		case ObjectTypes.DATE:
    			s = formatDate(cell.getDateCellValue());
	        	break;
    		case ObjectTypes.BOOLEAN:
    			s = "";
	        	break;
    		default:
    			s = cell.getStringValue();
    			break;
	        }
    		break;
		case ObjectTypes.BOOLEAN:
			switch( expectedType){
			case ObjectTypes.STRING:
    			s = cell.getStringValue();
    			break;
    		case ObjectTypes.NUMBER:
    			s = (cell.getBooleanCellValue() ? "1" : "0");
    			break;
    		case ObjectTypes.DATE:
    			s = "";
	        	break;
    		case ObjectTypes.BOOLEAN:
    			s = (cell.getBooleanCellValue() ? "1" : "0");
	        	break;
    		default:
    			s = cell.getStringValue();
    			break;
	        }
    		break;    	
		default:
			s = cell.getStringValue();
			break;
    	}
       
        return s;
    }
    


	 /**
     * Returns the date's local calendar fields taken as GMT time,
     * as a string of milliseconds.
     */
    private static String formatDate( Date date )
    {
        // The local wall-clock fields are reinterpreted as GMT. For example, 00:00:01 on 1 Jan
        // 1970 local time gives "1000.0" whatever the default zone is.
        Calendar defaultTZ = Calendar.getInstance();
        defaultTZ.setTime( date );
        Calendar gmtCal = Calendar.getInstance( UTC_TZ ); // same as GMT

        setCalendarFields( gmtCal, defaultTZ );
        return Double.toString( gmtCal.getTimeInMillis() );
    }
    
    private static void setCalendarFields( Calendar copy, Calendar origin )
    {
        for ( int calField : CALENDAR_FIELDS )
        {
            copy.set( calField, origin.get( calField ) );
        }
    }
    
    /**
	 * Returns true if the given cell format is a date format
	 */
	public static boolean isDateFormat( String format )
	{
		// A null format is never a date and never reaches the parser.
		return format != null && formatParser.isDateFormat( format );
	}
	   
   
}
