package com.torvevia.ds.excel.internal.range;

import static org.junit.Assert.*;

import com.torvevia.ds.excel.ExcelDataSourceException;

import org.junit.Test;

public class RangeParserTest
{
	private static String describe(InternalRange range)
	{
		return range.getSheetName() + "!" + range.getTopLeft() + ":" + range.getBottomRight();
	}

	@Test
	public void freehandRangeIsParsedWithOrWithoutItsSheet() throws Exception
	{
		assertEquals("!B2:D5", describe(RangeParser.parseFreehandRange("B2:D5")));
		assertEquals("!B2:D5", describe(RangeParser.parseFreehandRange("Sales!$B$2:$D$5")));
		assertEquals("!C10:C10", describe(RangeParser.parseFreehandRange("C10")));
		assertEquals("!B2:B2", describe(RangeParser.parseFreehandRange("B2")));
		assertEquals("!A1:C1048576", describe(RangeParser.parseFreehandRange("A:C")));
	}

	@Test
	public void namedRangeFormulaGivesItsSheetAndCells() throws Exception
	{
		assertEquals("Sales!A2:C6", describe(RangeParser.parseRangeFormula("Sales!$A$2:$C$6")));
		assertEquals("My Sheet!B1:B9", describe(RangeParser.parseRangeFormula("='My Sheet'!$B$1:$B$9")));
	}

	@Test
	public void rangeOfSeveralAreasIsRejected() throws Exception
	{
		assertEquals(2, new RangeParser("A1:B2;C3:D4").getRanges().size());
		assertEquals(2, new RangeParser("A1:B2,C3:D4").getRanges().size());
		try
		{
			RangeParser.parseFreehandRange("A1:B2,C3:D4");
			fail();
		}
		catch (ExcelDataSourceException e)
		{
			assertEquals(2, e.getMajorCode());
			assertEquals(13, e.getMinorCode());
		}
	}

	@Test
	public void wholeRowsAndColumnsAreNormalised()
	{
		assertEquals("A1:C10", RangeParser.normalizeRangeReference("A:C", 10));
		assertEquals("A2:IV5", RangeParser.normalizeRangeReference("2:5", 10));
		assertEquals("B2:C3", RangeParser.normalizeRangeReference("B2:C3", 10));
	}

	@Test(expected = Exception.class)
	public void malformedRangeIsRejected() throws Exception
	{
		RangeParser.parseRangeFormula("'Sales'A1:B2");
	}
}
