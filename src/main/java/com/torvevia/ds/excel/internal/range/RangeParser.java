package com.torvevia.ds.excel.internal.range;

import com.torvevia.ds.excel.ErrorCodes;
import com.torvevia.ds.excel.ExcelDataSourceException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Turns range text such as "Sheet1!$A$2:$B$2", or several parts joined by ';' or ',', into a list
 * of InternalRange.
 */
public class RangeParser 
{
  public static String RANGEZONE_SEP1_STR = ";";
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
   * Used as the last row for column-only references. Example: "A:C" becomes "A1:C1048576".
   */
  private static int UNDEFINED_MAX = 1048576;
  
  private List<InternalRange> _ranges = null;

  /**
   * Original range string before being parsed
   */
  private String _rangeString = "";
  
  /**
   * Parsing happens eagerly, so malformed text throws here and no half-built parser is returned.
   */
  public RangeParser(String rangeString) throws Exception 
  {
		/* freehand ranges can have multiple parts*/
	    _ranges = new ArrayList<InternalRange>();
	    _rangeString = rangeString;
	    this.parse(_rangeString);
  }

  public Collection<InternalRange> getRanges() 
  {
    return this._ranges;
  }

  public String getRangeString() 
  {
    return _rangeString;
  }
  
  /**
   * This function checks that there is a single parsed range and that it belongs to the given sheet
   * @param sheetName the sheet name to compare with
   * @return false if there is not exactly one range or it names another sheet
   */
  public boolean checkSheet(String sheetName)
  {
	  // A range without a sheet name matches any sheet. Names are compared ignoring case.
	  if( _ranges.size() != 1)
		  return false;
	  String rangeSheetName = _ranges.get( 0).getSheetName();
	  if( null != rangeSheetName && rangeSheetName.length() != 0
		  && !rangeSheetName.equalsIgnoreCase(sheetName) )
	  			  return false;
	  return true;
  }
    /**
     * Utility method to check if a string represents an integer
     * {@link RangeParser}
     */
    private static boolean isRowDescriptor(String i_sTest)
    {
    	// An empty string passes because the loop never runs.
    	int iLen = i_sTest.length();
    	for (int i=0;i<iLen;i++)
    	{
    		if (i_sTest.charAt(i)>'9' || i_sTest.charAt(i)<'0') return false;
    	}
    	return true;
    }

    
    /**
     * Utility method to check if a string represents a column
     * {@link RangeParser}
     */
    private static boolean isColumnDescriptor(String i_sTest)
    {
    	// Accepts any character from 'A' to 'z'. A digit fails, so "A1" is not a column
    	// descriptor. An empty string passes.
    	int iLen = i_sTest.length();
    	for (int i=0;i<iLen;i++)
    	{
    		if (i_sTest.charAt(i)>'z' || i_sTest.charAt(i)<'A') return false;
    	}
    	return true;
    }
    
    
    /** 
     * Remove the sheet name and $CELL_SEP from a range value.
     * {@link RangeParser}
     */
    public static String nameRangeValueToFreehandValue(String nameRangeValue) throws Exception
    {
      StringBuilder s = new StringBuilder();

      String sAfterEquals = nameRangeValue;

      if (nameRangeValue.startsWith("=") && nameRangeValue.length() > 1)
      {
    	  sAfterEquals = nameRangeValue.substring(1);
      }

      // Only text after the first ',' is kept. For example, "x,Sheet1!A1" is reduced to
      // "Sheet1!A1".
      int st_pos = sAfterEquals.indexOf(RANGEZONE_SEP2);
      if (st_pos>-1)
      {
    	  sAfterEquals = sAfterEquals.substring(st_pos+1);
      }

      String[] sp = split2SheetNameAndRangeZone(sAfterEquals);
      if (sp.length>1)
      {
        for (int i=0;i<sp[1].length();i++){
        	char cc = sp[1].charAt(i);

        	if (cc!=CELL_SEP.charAt(0)) s.append(cc);
        }
        return s.toString();
      }
      return sAfterEquals;
    }


    /** 
     * Return the sheet name from a range value.
     * {@link RangeParser}
     */
    public static String nameRangeValueToSheetName(String nameRangeValue) throws Exception
    {
      String nameRangeValue_ = nameRangeValue;

      if (nameRangeValue_.startsWith("=") && nameRangeValue_.length() > 1)
      {
    	  nameRangeValue_ = nameRangeValue_.substring(1);
      }

      int st_pos = nameRangeValue_.indexOf(RANGEZONE_SEP2);
      if (st_pos>-1)
      {
    	  nameRangeValue_ = nameRangeValue_.substring(st_pos+1);
      }

      // Without a '!' after the first character, this returns the whole remaining text, not an
      // empty name.
      return split2SheetNameAndRangeZone(nameRangeValue_)[0];
    }


    /** 
     * Split the range name : return an array with the range zone name and, if there is one, the sheet name.
     * {@link RangeParser}
     */
    private static String[] split2SheetNameAndRangeZone(String range) throws Exception
    {
      int rangeLen = range.length();
      String[] res = null;

      if (rangeLen > 1)
      {
        if (QUOTE == range.charAt(0))
        {
          int st_pos = range.lastIndexOf(QUOTE,rangeLen-1);
          if (st_pos > 0)
          {
            res = new String[2];
            // the sheetname identification
            res[0] = range.substring(1,st_pos).replace(DOUBLEQUOTE_STR,QUOTE_STR);

            // check the sheet name separator
            if (range.charAt(st_pos+1) != SHEETNAME_SEP){
            	throw new Exception(INVALID_RANGE_MESSAGE);
            }
            // the freehand identification
            if(st_pos+2 < rangeLen)
            {
              res[1] = range.substring(st_pos+2,rangeLen);
            }
            else
            { // no freehand definition after the ! or '
            	throw new Exception(INVALID_RANGE_MESSAGE);
            }
          }
          else
          {
            throw new Exception(INVALID_RANGE_MESSAGE);
          }
        }
        else
        {
          int st_pos = range.indexOf(SHEETNAME_SEP);
          if (st_pos > 0)
          {
            res = new String[2];
            // the sheetname identification
          	res[0] = range.substring(0,st_pos);
            // the freehand identification
            res[1] = range.substring(st_pos+1,rangeLen);
          }
          else
          {
            res = new String[1];
          	res[0] = range;
          }
        }
      }
      else
      {
        throw new Exception(INVALID_RANGE_MESSAGE);
      }

      return res;
    }
    
	
	/**
	 * Range reference normalization for whole rows or whole columns
	 * @param rangeReference, the name reference to normalize
	 * @param maxRow the last considered row
	 * @return a normalized name reference like A1:IV5 or A1:B&lt;maxRow&gt;
	 */
	public static String normalizeRangeReference(String rangeReference, int maxRow)
	{
		StringBuilder s = new StringBuilder();
		int colon = rangeReference.indexOf(INTERRANGE_SEP);
		/**
		 * Test adhoc for rows/cols only 
		 */
		if(colon > -1)
		{
			String sFirstCell = rangeReference.substring(0,colon);
			String sLastCell = rangeReference.substring(colon+1,rangeReference.length());
			
			if(isRowDescriptor(sFirstCell) && isRowDescriptor(sLastCell))
			{
				s.append('A');
				s.append(sFirstCell);
				s.append(INTERRANGE_SEP);
				// 255/26 = 9 gives 'I', and 255%26 = 21 gives 'V', so the last column is "IV".
				char cMaxCol[] = computeColumnName(255);
				if(cMaxCol[0] > 0)
					s.append(cMaxCol[0]);
				if(cMaxCol[1] > 0)
					s.append(cMaxCol[1]);
				
                s.append(sLastCell);

				return s.toString();
			}
			else if (isColumnDescriptor(sFirstCell) && isColumnDescriptor(sLastCell))
				{
					s.append(sFirstCell);
					s.append(1);
					s.append(INTERRANGE_SEP);
					s.append(sLastCell);
					s.append(maxRow);
					
					return s.toString();
				}
		}
		
		return rangeReference;
	}
	
	/**
	 * 
	 * @param nameRangeValue : named range value can be
	 * 		<br> - "=Sheet!$A$name!$F$3
	 * 		<br> - "=Sheet!name2
	 * 		<br> - "Sheet1!$A$2:$B$2"
	 * 
	 */
	public static InternalRange parseRangeFormula(String nameRangeValue) throws Exception
	{
	  // parseFreehandRange either returns a range or throws. The sheet name found there is
	  // replaced by the one taken from the full value.
	  InternalRange r = RangeParser.parseFreehandRange(RangeParser.nameRangeValueToFreehandValue(nameRangeValue));
	  if (r != null)
	  {
	    r.setSheetName(RangeParser.nameRangeValueToSheetName(nameRangeValue));
	  }
	  return r;
	}
	
    /** 
     * Parse a freehand range and return an InternalRange object.
     * <p>Format is "sheetname!$col$row:$col$row"
     * <br>Only a single range of continuous cells is supported.
     * @throws Exception 
     */
    public static InternalRange parseFreehandRange(String rangeString) throws Exception
    {
    	// Zero parts throws a plain Exception. More than one part, split by ';' or ',', throws
    	// ExcelDataSourceException, so callers get exactly one range.
    	String s = RangeParser.normalizeRangeReference(rangeString, UNDEFINED_MAX);
    	
        RangeParser rangeParser = new RangeParser(s);

        Collection<InternalRange> ranges = rangeParser.getRanges();
        
        if (ranges.size() == 0)
        {
            throw new Exception("no range has been parsed");
        }

        if (ranges.size() > 1)
        {
            throw new ExcelDataSourceException("the selected freehand range '"+rangeParser.getRangeString() 
            		+ "' is not a range of continuous cells. Unsupported range",
            		ErrorCodes.MAJOR_GET_STRUCTURE_ERROR, ErrorCodes.MINOR_DISCONTINUOUS_CELL_RANGE);
        }
        
        return ranges.iterator().next();
    }

	/**
	 * Returns the column name(s) that corresponds to the given number
	 * Produces multiple column 
	 * @param column 0 based column index
	 * @return up to two column letters, unused ones set to 0
	 */
	private static char[] computeColumnName(int column)
	{
		char s[] = new char[2];
		s[0] = 0;
		s[1] = 0;
		
		short base = (short)(column/26);
		if (base<1){		//A -> Z
				s[0] = (char)('A'+column);
		}
		else if (base<2){
				s[0] = 'A';
				s[1] = (char)('A'+column%26);
		}
		else if (base<3){
				s[0] = 'B';
				s[1] = (char)('A'+column%26);
		}
		else if (base<4){
				s[0] = 'C';
				s[1] = (char)('A'+column%26);
		}
		else if (base<5){
				s[0] = 'D';
				s[1] = (char)('A'+column%26);
		}
		else if (base<6){
				s[0] = 'E';
				s[1] = (char)('A'+column%26);
		}
		else if (base<7){
				s[0] = 'F';
				s[1] = (char)('A'+column%26);
		}
		else if (base<8){
				s[0] = 'G';
				s[1] = (char)('A'+column%26);
		}
		else if (base<9){
				s[0] = 'H';
				s[1] = (char)('A'+column%26);
		}
		else if (base<10){
				s[0] = 'I';
				s[1] = (char)('A'+column%26);
		}

		return s;
	}

    
    /**
     * Parse the range and create InternalRanges.
     * @param rangeString
     * @throws Exception 
     */
    private void parse(String rangeString) throws Exception
    {
        // The text is split on ';' first. Only when that gives exactly one token is it split on
        // ',' instead, so in "A1:B2,C3:D4;E5:F6" the ',' stays inside the first token. Empty text
        // yields no ranges.
        StringTokenizer tokenizer = new StringTokenizer(rangeString, RANGEZONE_SEP1_STR);
        if(tokenizer.countTokens() == 1)
        {
        		tokenizer = new StringTokenizer(rangeString, RANGEZONE_SEP2_STR);
        }
        
        while (tokenizer.hasMoreTokens()) 
        {
        	String sNext = tokenizer.nextToken();
           	// Each token loses its '=', any text up to its first ',', its sheet prefix and all '$'
           	// signs. processRange therefore sees only what followed the first '!'.
           	sNext = nameRangeValueToFreehandValue(sNext);
           	_ranges.add(processRange(sNext));
        }
    }
    
    /**
     * Text without ':' gives the same top-left and bottom-right name. Surrounding quotes are
     * stripped from a sheet name.
     */
    private InternalRange processRange(String range) throws Exception
    {
        TraceLog.M("processing range '" + range+"'");

        String sheetName = EMPTY_STRING;
        if (range.startsWith("=") && range.length() > 1)
        {
        	range = range.substring(1);
        }

        int idx = range.indexOf(SHEETNAME_SEP);
        if (idx != -1)
        {
	        sheetName = range.substring(0, idx);

            if (sheetName.startsWith(QUOTE_STR) && sheetName.endsWith(QUOTE_STR))
            {
            	sheetName = sheetName.substring(1, sheetName.length() - 1);
            }
        }

        if (range.length() <= idx + 1)
        {
        	throw new  Exception("malformed cell reference");
        }
        int idx2 = range.indexOf(INTERRANGE_SEP);
        String begin = EMPTY_STRING;
        String end = EMPTY_STRING;
        if (idx2 == -1)
        {
          // no interrange separator
          // begin and end cell are the same
          begin = formatCellName(range);
          end = begin;
        }
        else
        {
          // the first and the last cells are different
          begin = formatCellName(range.substring(0, idx2));
          end = formatCellName(range.substring(idx2 + 1));
        }
        TraceLog.M("topLeft = '"+begin+"'");
        TraceLog.M("bottomRight = '"+end+"'");

        return new InternalRange(sheetName,begin,end);
    }


	/**
	 * This drops text up to the first '"' when it is not the last character, then a trailing '"',
	 * then one leading '$'. Example: "\"$A$1\"" becomes "A$1". A lone "$" is returned unchanged.
	 */
	public static String formatCellName(final String i_sCellName)
	{
		String sCellName_ = i_sCellName;
		
		/** extract the cell name from named range definition */
		{
			int iOffset = sCellName_.indexOf("\"");
			if(iOffset != -1 && iOffset < sCellName_.length() - 1)
			{
				sCellName_ = sCellName_.substring(iOffset + 1);
			}
			if(sCellName_.endsWith("\""))
			{
				sCellName_ = sCellName_.substring(0,sCellName_.length() - 1);
			}			
		}
		
		if (sCellName_.startsWith(CELL_SEP))
		{
			int len = sCellName_.length();
            if( len > 1)
            {
			  return sCellName_.substring(1);
            }
            else
            {
                return sCellName_;
            }
		}
		else
		{
			return sCellName_;
		}
	}
	
	/**
	 * Both indexes default to 0, which is what getBottomRightCell returns when nothing defines the
	 * corner.
	 */
	public static class InternalCellIndex
	{
		public int colIndex = 0;
		public int rowIndex = 0;
	}
}
