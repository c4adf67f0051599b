package com.torvevia.ds.excel.internal;

import static org.junit.Assert.*;

import org.junit.Test;

public class XlsxCellFormatParserTest
{
	private final XlsxCellFormatParser parser = new XlsxCellFormatParser();

	@Test
	public void dateAndTimeCodesMakeADateFormat()
	{
		assertTrue(parser.isDateFormat("dd/mm/yyyy"));
		assertTrue(parser.isDateFormat("h:mm AM/PM"));
		assertTrue(parser.isDateFormat("[h]:mm"));
		assertTrue(parser.isDateFormat("0;yy"));
	}

	@Test
	public void numberFormatsAndQuotedOrEscapedLettersAreNoDate()
	{
		assertFalse(parser.isDateFormat("#,##0.00"));
		assertFalse(parser.isDateFormat("General"));
		assertFalse(parser.isDateFormat("[Red]0.00"));
		assertFalse(parser.isDateFormat("0\" days\""));
		assertFalse(parser.isDateFormat("0\\d"));
		assertFalse(parser.isDateFormat(""));
	}
}
