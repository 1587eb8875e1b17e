/*
 * Reads and writes CSV that quotes cells with double quotes and doubles any quote inside a quoted
 * cell. formatCell escapes one value for output, and totalRecords counts rows in advance.
 * utf8CSVRow parses one row per call from a byte stream. utf8CSVHeader runs it on the first row to
 * build a column-name-to-index map, which getCell then uses to look up cells of later rows by
 * name.
 */
package com.dalmenix.smssync;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class CSVHelper {

	/**
	 * Doubles every quote, and wraps the result in quotes when the value held a comma, newline or
	 * quote; for example a"b becomes "a""b". A null value gives an empty string.
	 */
	public static String formatCell(String cvalue) {
		StringBuilder buf = new StringBuilder();
		if (cvalue != null) {
			boolean f1 = false;
			for (char c : cvalue.toCharArray()) {
				switch (c) {
				case ',':
				case '\n': f1 = true; break;
				case '"': f1 = true; buf.append('"'); break;
				}
				buf.append(c);
			}
			if (f1) {
				buf.insert(0, '"');
				buf.append('"');
			}
		}
		return buf.toString();
	}

	public static long totalRecords(BufferedInputStream sin)
		throws IOException {
		long total = 0;
		// Each quote flips this state, so a doubled quote inside a quoted cell leaves it
		// unchanged, and only newlines outside quotes are counted; the whole stream is consumed.
		boolean inQuotes = false;

		int ic;
		while ((ic=sin.read()) != -1) {
			char c = (char) ic;
			if (c == '"') {
				if (inQuotes) inQuotes = false;
				else inQuotes = true;
			}
			else if (c == '\n' && !inQuotes) total++;
		}
		return total;
	}

	public static boolean utf8CSVRow(ArrayList<String> outputData,
		BufferedInputStream sin, boolean bCheckWinUtf8Flag)
		throws IOException {
		boolean startedQuote=false, quoted=false, pendingQuote=false, eof=false;
		ByteArrayOutputStream cell = new ByteArrayOutputStream();
		byte[] prebuf = null;
		int prebufLen = 0;
		int pos = 0;
		// The bytes read here are replayed through pos below unless they form a UTF-8 byte order
		// mark; on an empty stream read returns -1, so nothing is replayed.
		if (bCheckWinUtf8Flag) {
			prebuf = new byte[3];
			prebufLen = sin.read(prebuf);
		}
		// skip the UTF-8 byte order mark
		if ((prebuf != null) && (prebufLen >= 3) 
			&& prebuf[0] == (byte)0xEF
			&& prebuf[1] == (byte)0xBB 
			&& prebuf[2] == (byte)0xBF) {
			pos = 3;
		}
		while (true) {
			char c;
			if (pos < prebufLen) {
				// Bytes are taken one at a time, and each cell is decoded as UTF-8 only once it is
				// complete, so multibyte characters survive; cell.write keeps only the low eight
				// bits of the sign-extended char.
				c = (char) prebuf[pos++];
			}
			else {
				int ic = sin.read();
				if (ic == -1) { eof = true; break; }
				c = (char) ic;
			}
			// A quote opens quoted mode only once per cell. Inside it, a doubled quote writes one
			// quote, and a lone quote followed by any other character ends quoted mode so that
			// character is handled normally: "a""b",c yields a"b and c.
			if ('"' == c && !startedQuote) {
				startedQuote = true;
				quoted = true;
				continue;
			}
			if (quoted) {
				if ('"' == c) {
					if (pendingQuote) {
						cell.write('\"');
						pendingQuote = false;
						continue;
					}
					pendingQuote = true;
					continue;
				}
				else if (pendingQuote) {
					pendingQuote = false;
					quoted = false;
				}
			}
			// Outside quotes, a comma closes the cell, a carriage return is dropped so CRLF rows
			// parse, and a newline ends the row.
			if (',' == c && !quoted) {
				startedQuote = quoted = pendingQuote = false;
				outputData.add(new String(cell.toByteArray(),"utf-8"));
				cell = new ByteArrayOutputStream();
				continue;
			}
			else if ('\r' == c && !quoted) continue;
			else if ('\n' == c && !quoted) break;
			else {
				cell.write(c);
			}
		}
		// The final cell is always added, so an empty line yields one empty cell; the result is
		// false only when the row ended at end of stream.
		outputData.add(new String(cell.toByteArray(),"utf-8"));
		return !eof;
	}

	public static boolean utf8CSVHeader(HashMap<String,Integer> header, BufferedInputStream sin)
		throws IOException {
		ArrayList<String> lt = new ArrayList<String>();
		// Only the header row checks for a byte order mark. The map is filled only if the row
		// ended with a newline, and a repeated column name keeps its later index.
		boolean s = utf8CSVRow(lt, sin, true);
		if (s) {
			int i = 0;
			for (String s1 : lt) {
				header.put(s1, i++);
			}
		}
		return s;
	}

	/**
	 * Returns defaultVal when any argument is null, the column is unknown, or the row has fewer
	 * cells than the column's index needs.
	 */
	public static String getCell(HashMap<String,Integer> header, ArrayList<String> cells, String col, String defaultVal) {
		String s = defaultVal;
		if (header!=null && cells!=null && col!=null && header.containsKey(col)) {
			int i = header.get(col);
			if (i>=0 && i<cells.size()) s = cells.get(i);
		}
		return s;
	}

}
