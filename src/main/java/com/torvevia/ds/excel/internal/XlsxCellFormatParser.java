package com.torvevia.ds.excel.internal;

import java.util.ArrayList;
import java.util.List;

public class XlsxCellFormatParser 
	{			
		protected List<String> m_vect = new ArrayList<String>();
		protected boolean m_bInit = false;
		
		/**
		 * Entries are tried in this order at each position and matched case-sensitively, so
		 * "AM/PM" is taken whole while a lone "M" matches nothing.
		 */
		protected void fillDico()
			{
				m_vect.add("AM/PM");
				m_vect.add("m");
				m_vect.add("h");
				m_vect.add("s");
				m_vect.add("yy");
				m_vect.add("d");
			}
	
		public XlsxCellFormatParser()
			{
				if (false == m_bInit)
					{
						fillDico();
					}
			}
		

	/**
	 Spec : http://www.openoffice.org/documentation/OOoAuthors2/pdf_files/01-settingformat_r1.2.pdf
	 Logic : A simple text comparator against the date/time format codes
	 @param format the cell format string
	 @return true if the format contains a date or time code
	 **/
	public boolean isDateFormat(String format)
		{
			boolean bFound = false;
	
			int idx = 0;
			// Stops at the first date or time code. An empty format gives false. Example:
			// "dd/mm/yyyy" is true, while "#,##0.00" and "General" are false.
			while ((idx < format.length()) && (false == bFound))
				{
					char c = format.charAt(idx);
		
					// section separator in format
					if (';' == c)
						{
							idx++;
							continue;
						}	
					// start of escaped chars.
					else if ('\\' == c)
						{
							// Skips the backslash and the character it escapes. Running past the
							// end is harmless because the loop re-checks the length.
							idx += 2;
							continue;
						}
					// embedded char string
					else if ('"' == c)
						{
							// skip string
							idx++;
							while ((idx < format.length()) && ('"' != format.charAt(idx)))
								{
									idx++;
								}
							// skip closing "
							idx++;
							continue;
						}
					// start of special code maybe
					else if ('[' == c)
						{
							idx++;
							char cT = format.charAt(idx);
							// Only the first character after '[' decides, so "[h]:mm" counts as
							// elapsed time and "[Red]" is only skipped.
							if (('h' == cT) || ('m' == cT) || ('s' == cT))
								{
									// elapsed time code
									bFound = true;
								}
							// skip
							while ((idx < format.length()) && (']' != format.charAt(idx++)))
								{
								}
							continue;
						}
					else
						{
							boolean bDicoFound = false;
							for (int i = 0; ((m_vect.size()-1) >= i); i++)
								{
									String sDicoEntry = m_vect.get(i);
									int iL = sDicoEntry.length();
									if ((iL + idx) <= format.length())
										{
											// if found can by pass to the next idx.
											if (0 == sDicoEntry.compareTo(format.substring(idx, idx + iL)))
												{
													bFound = true;
													bDicoFound = true;
													idx += iL;
													break;
												}
										}
								}
			
							if (false ==  bDicoFound)
								{
									idx++;
								}
						}
				}
	
			return bFound;
		}
}
