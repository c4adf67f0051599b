/*
 * Holds one parsed xlsx cell. A sheet parser stores its raw text, shared-string index, style index
 * and type code, and the getters turn these into display text or typed values. Style and
 * shared-string lookups go through the owning sheet's workbook. setFormatIndex must run before
 * setType, because setType reads the cell's format to decide whether a numeric cell is a date.
 */
package com.torvevia.ds.excel.poi;

import com.torvevia.ds.excel.internal.ObjectInfoImpl;
import com.torvevia.ds.excel.xlsxparsing.ReadOnlySharedStringsTable;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class XLSXCell extends AbstractCell {

     private static SimpleDateFormat DefaultDateFormat = new SimpleDateFormat("MM/dd/yyyy");
     private static SimpleDateFormat BasicDateFormat=  new SimpleDateFormat();
 	/**
 	 * Decimal output has no grouping and no trailing separator, so 1234.0 prints "1234" and 1234.5
 	 * prints "1234.5". DecimalFormat's default of three fraction digits rounds 1.23456 to "1.235".
 	 */
 	private static DecimalFormat DefaultDecimalFormat=null;	
 	static{
    	DefaultDecimalFormat=initDefaultDecimalFormat();
    }

 	/**
 	 * Raw value that getBooleanCellValue treats as true; any other text yields false.
 	 */
 	private static String TRUE="1";
 	private XLSXSheet sheet;
 	private int sstIdx = -1;
 	/**
 	 * -1 means the cell has no style, so getCellFormat returns "General".
 	 */
 	private int formatIdx=-1;
 	private String value;
 	private int type= WCellType.UNDEFINED.toInt();

 	private static DecimalFormat initDefaultDecimalFormat()
	{
		DecimalFormat decimalformat = new DecimalFormat();
		decimalformat.setDecimalSeparatorAlwaysShown(false);
		decimalformat.setGroupingUsed(false);
		return decimalformat;
	}
	
 	public XLSXCell(int row,int col,XLSXSheet st){
 		super(row,col);
 		sheet = st;
 	}

 	public void setContent(String val) {
 		this.value = val;
 	}
 	
 	public void setFormatIndex(int i) {
 		formatIdx = i;
 	}
 	
 	public void setSharedStringIndex(int idx) {
 		sstIdx = idx;
 	}
 	
 	/**
 	 * Numeric cells whose style format is a date format are stored as DATE; every other type code
 	 * is kept as given.
 	 */
 	public void setType(int type)
	{
		if(isDate(type))
			this.type =  WCellType.DATE.toInt();
		else
			this.type = type;
	}

 	public WCellType getType()
 	{
 		return WCellType.toWCellType(type);
 	}

 	/**
 	 * Any exception from the style lookup is swallowed, and the result stays "General".
 	 */
 	public String getCellFormat() {
 		String format = "General";
 		if (formatIdx > -1) {
 			try {
 				XSSFCellStyle style = getStylesTable().getStyleAt(formatIdx);
 				format = style.getDataFormatString();
 			} catch (Exception e) {
 			}
 		} 
 		return format;
 	}
    
 	public boolean isValid() {
 		return sheet != null;
 	}
 	 	
 	public boolean isHidden() {
 		return (this == XLSXSheet.HIDDENCELL);
 	}
 	
 	/**
 	 * A DATE cell's raw value is an Excel serial number. A positive serial is converted and
 	 * printed as MM/dd/yyyy, while zero or a negative one is returned raw and the cell becomes
 	 * NUMBER for all later calls. A non-numeric DATE value throws NumberFormatException.
 	 */
 	public String getContents()
 	{
 		String  result=null;
 		if(type == WCellType.SSTSTRING.toInt()){
 			result = getSharedStringsTable().getEntryAt(sstIdx);
 		}else if(type==WCellType.DATE.toInt()){
 			Double doubleVal=Double.parseDouble(value);
 			if(doubleVal>0){
 				Date date=HSSFDateUtil.getJavaDate(Double.parseDouble(value));
 				result=getFormat().format(date);
 			}else{//workaround for dateCell which has invalid value
 				result=value;
 				type=WCellType.NUMBER.toInt();
 			}
 		}else if(type==WCellType.ERROR.toInt()){
 			result=value;
 		}else{
 			result=value;
 		}

 		return result;
 	}

 
 	public boolean getBooleanCellValue()
 	{
 		return value.equals(TRUE)?true:false;
 	}
 	
 	public Date getDateCellValue()
 	{
 		return HSSFDateUtil.getJavaDate(Double.parseDouble(value));
 	}
 	
 	public Double getNumericCellValue()
 	{
 		return Double.parseDouble(value);
 	}
 	
    /**
     * Returns null for types other than DATE and NUMBER; getStringValue only calls it for those
     * two.
     */
    private Format getFormat()
 	{
 		String format=getCellFormat();
 		
 		Format formatter=null;
 		
 		if(type==WCellType.DATE.toInt()){
 			formatter=DefaultDateFormat;	
 		}else if(type==WCellType.NUMBER.toInt()){
 			if(ObjectInfoImpl.isDateFormat(format)){
 				formatter=BasicDateFormat;	
 			}else{
 				formatter=DefaultDecimalFormat;	
 			}
 		}
 		return formatter;
 	}
    
    /**
     * A numeric or date cell whose format contains a currency sign is printed by POI's
     * DataFormatter with the format string itself, so 1234.5 under "$#,##0.00" gives "$1,234.50".
     * Other numeric cells use getFormat, and remaining types fall back to getContents.
     */
    public String getStringValue()
 	{
 		String result=null;

 		if(type==WCellType.DATE.toInt()||type==WCellType.NUMBER.toInt()){
 			String format=getCellFormat();
 			//handle currency format
 			if(format!=null&&isCurrency(format)){
 				DataFormatter formatter =  new DataFormatter();
 				Double value = getNumericCellValue();
 				result= (formatter.formatRawCellContents(value, -1, format));
 			}else{
 				Format formatter=getFormat();
 				if(type==WCellType.DATE.toInt()) {
 					result=formatter.format(getDateCellValue());
 			 	}else{
 					result=formatter.format(getNumericCellValue());
 				}
 			}
 		}else{
 			result=getContents();
 		}
 		
 		return result;
 		
 	}
 	
 	private boolean isDate(int celltype)
 	{
 		if(celltype==WCellType.NUMBER.toInt()){
 			String format=getCellFormat();
 			return ObjectInfoImpl.isDateFormat(format);	 			
 		}else{
 			return false;
 		}
 	}
 	
 	/**
 	 * True as soon as the format holds a dollar, pound, yen or euro sign anywhere.
 	 */
 	private boolean isCurrency(String format)
 	{
 		boolean result=false;
 		
 		for(int i = 0; i < format.length(); i++){
 			char charAtI = format.charAt(i);
 			if(charAtI == '$'){
 				result=true;
 				break;
 			}else if(charAtI == '£' || charAtI == 0x00A3){
 				result=true;
 				break;
 			}else if(charAtI == '¥' || charAtI == 0x00A5){
 				result=true;
 				break;
 			}else if(charAtI == '\u20AC'){
 				result=true;
 				break;
 			}			
 		}	

 		return result;
 		
 	}
 
 	private ReadOnlySharedStringsTable getSharedStringsTable() {
 		return sheet.getWorkbook().getSharedStringsTable();
 	}

 	private StylesTable getStylesTable() {
 		return sheet.getWorkbook().getStylesTable();
 	}
 	
}
