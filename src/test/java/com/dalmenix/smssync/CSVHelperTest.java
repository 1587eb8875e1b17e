/*
 * Checks CSVHelper on in-memory UTF-8 streams: cells that format writes must read back unchanged,
 * a header after a byte-order mark must still name its columns, and the record count must ignore
 * line breaks inside quotes.
 */
package com.dalmenix.smssync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CSVHelperTest {
	private static BufferedInputStream csv(byte[] data) {
		return new BufferedInputStream(new ByteArrayInputStream(data));
	}

	private static BufferedInputStream csv(String text) throws Exception {
		return csv(text.getBytes("utf-8"));
	}

	@Test
	public void formatCellQuotesWhatNeedsIt() {
		assertEquals("plain", CSVHelper.formatCell("plain"));
		// Commas and line breaks make a cell quoted, and an inner quote is doubled inside quotes,
		// so say "hi" becomes "say ""hi""". A null cell is written as empty.
		assertEquals("\"a,b\"", CSVHelper.formatCell("a,b"));
		assertEquals("\"l1\nl2\"", CSVHelper.formatCell("l1\nl2"));
		assertEquals("\"say \"\"hi\"\"\"", CSVHelper.formatCell("say \"hi\""));
		assertEquals("", CSVHelper.formatCell(null));
	}

	@Test
	public void rowsReadBackWhatFormatCellWrote() throws Exception {
		String line = CSVHelper.formatCell("a,b") + "," + CSVHelper.formatCell("say \"hi\"") + ","
				+ CSVHelper.formatCell("l1\nl2") + ",ü\r\nnext";
		BufferedInputStream in = csv(line);
		ArrayList<String> cells = new ArrayList<String>();
		// The read returns true when the row ended in a line break. It returns false for the last
		// row, which ends at the end of the stream, and that row's cells are still filled.
		assertTrue(CSVHelper.utf8CSVRow(cells, in, false));
		assertEquals(Arrays.asList("a,b", "say \"hi\"", "l1\nl2", "ü"), cells);
		cells.clear();
		assertFalse(CSVHelper.utf8CSVRow(cells, in, false));
		assertEquals(Arrays.asList("next"), cells);
	}

	@Test
	public void headerSkipsTheByteOrderMarkAndLooksUpCells() throws Exception {
		byte[] text = "date,number\n1,+15\n".getBytes("utf-8");
		byte[] withBom = new byte[text.length + 3];
		// EF BB BF is the UTF-8 byte-order mark; the header must still read date as its first
		// name.
		withBom[0] = (byte) 0xEF;
		withBom[1] = (byte) 0xBB;
		withBom[2] = (byte) 0xBF;
		System.arraycopy(text, 0, withBom, 3, text.length);
		BufferedInputStream in = csv(withBom);
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		assertTrue(CSVHelper.utf8CSVHeader(header, in));
		ArrayList<String> cells = new ArrayList<String>();
		CSVHelper.utf8CSVRow(cells, in, false);
		assertEquals("1", CSVHelper.getCell(header, cells, "date", "?"));
		assertEquals("+15", CSVHelper.getCell(header, cells, "number", "?"));
		// An unknown column name and a row too short for the column's index both give the default.
		assertEquals("?", CSVHelper.getCell(header, cells, "subject", "?"));
		assertEquals("?", CSVHelper.getCell(header, new ArrayList<String>(), "date", "?"));
	}

	@Test
	public void totalRecordsCountsLinesOutsideQuotes() throws Exception {
		// The text has four newlines but only three records, because one newline lies inside the
		// quoted "x\ny". Empty input counts as zero.
		assertEquals(3, CSVHelper.totalRecords(csv("a,b\n\"x\ny\",z\nlast\n")));
		assertEquals(0, CSVHelper.totalRecords(csv("")));
	}
}
