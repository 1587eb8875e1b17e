/*
 * Wraps a Cursor with lookups by column name, mapping each name to its index once when wrapped.
 * Reading a column the cursor lacks, or a null value, gives 0, "" or null instead of failing, so
 * callers can read columns that vary between devices. The caller still moves and closes the cursor
 * through getCursor.
 */
package com.dalmenix.smssync.v3;

import android.database.Cursor;

import java.util.HashMap;

public class CursorEx {

	private Cursor m_cs;
	/**
	 * Filled once in the constructor from getColumnNames and never changed afterwards.
	 */
	private HashMap<String, Integer> m_colmap = new HashMap<String, Integer>();
	
	private CursorEx(Cursor cs) {
		m_cs = cs;
		for (String col : cs.getColumnNames()) {
			m_colmap.put(col, cs.getColumnIndex(col));
		}
	}
	
	public static CursorEx FromCursor(Cursor cs) {
		
		// A null cursor from a failed query gives null, so callers check the result before use.
		return (cs == null) ? null : new CursorEx(cs);
	}
	
	public Cursor getCursor() {
		return m_cs;
	}
	
	public HashMap<String, Integer> getColMap() {
		return m_colmap;
	}
	
	public boolean isNull(String col) {
		
		// A column the cursor lacks reads as null.
		if (!m_colmap.containsKey(col))
			return true;
		
		int idx = m_colmap.get(col);
		return m_cs.isNull(idx);
	}
	
	public long getLong(String col) {
		
		long value = 0;
		if (m_colmap.containsKey(col)) {
			int idx = m_colmap.get(col);
			value = m_cs.isNull(idx) ? 0 : m_cs.getLong(idx);
		}
		
		return value;
	}

	public int getInt(String col) {
		
		int value = 0;
		if (m_colmap.containsKey(col)) {
			int idx = m_colmap.get(col);
			value = m_cs.isNull(idx) ? 0 : m_cs.getInt(idx);
		}
		
		return value;
	}
	
	public String getString(String col) {
		
		String value = "";
		if (m_colmap.containsKey(col)) {
			int idx = m_colmap.get(col);
			value = m_cs.isNull(idx) ? "" : m_cs.getString(idx);
		}
		
		return value;
	}

	public double getDouble(String col) {
		
		double value = 0;
		if (m_colmap.containsKey(col)) {
			int idx = m_colmap.get(col);
			value = m_cs.isNull(idx) ? 0 : m_cs.getDouble(idx);
		}
		
		return value;
	}
	
	public byte[] getBlob(String col) {
		
		byte[] value = null;
		if (m_colmap.containsKey(col)) {
			int idx = m_colmap.get(col);
			value = m_cs.isNull(idx) ? null : m_cs.getBlob(idx);
		}
		
		return value;
	}
}
