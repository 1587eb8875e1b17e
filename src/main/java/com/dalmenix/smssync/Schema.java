/*
 * Each nested class queries its message provider (MMS or SMS) once with every column, caches the
 * column names in a static set, and answers whether a given column exists on this device. Both
 * has-methods fill the cache first, so whichever is called first pays for the query and every
 * later call only looks up the set.
 */
package com.dalmenix.smssync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;

public final class Schema
{
	//***********************************************************************
	public static final class MmsSchema
	{
		/**
		 * Column names of the MMS table; null until the first check, then reused for the rest of
		 * the process.
		 */
		private static HashSet<String> g_mmsDbFields = null;
		
		private static void initialCheckMmsDbFields(Context context)
		{
			if (g_mmsDbFields != null)
			{
				return;
			}
			
			// A projection of "*" returns every column, so the cursor's column names list what
			// this device's table holds; no rows are read.
			Cursor cur = context.getContentResolver().query(Uri.parse("content://mms/"), new String[] { "*" }, null, null, null);
			try
			{
				// The set is assigned before the column loop, so if reading the cursor throws,
				// later calls see a non-null set, skip the query and answer from whatever was
				// added.
				g_mmsDbFields = new HashSet<String>();
				int n = cur.getColumnCount();
				for (int i = 0; i < n; ++i)
				{
					g_mmsDbFields.add(cur.getColumnName(i));
					Log.i(Mms.class.getName(), "Found MMS DB Field:" + cur.getColumnName(i));
				}	
			}
			finally
			{
				if (cur != null)
				{
					cur.close();
				}
			}
		}
		
		public static boolean hasSeenField(Context context)
		{
			initialCheckMmsDbFields(context);
			// Matches the exact column name; a device without the column gives false.
			return g_mmsDbFields.contains("seen");
		}
		
		public static boolean hasDateSentField(Context context)
		{
			initialCheckMmsDbFields(context);
			return g_mmsDbFields.contains("date_sent");
		}
	}
	
	
	//***********************************************************************
	public static final class SmsSchema
	{
		private static HashSet<String> g_smsDbFields = null;
		
		private static void initialCheckSmsDbFields(Context context)
		{
			if (g_smsDbFields != null)
			{
				return;
			}
			
			// Same lazy one-time scan as the MMS class, against the SMS table.
			Cursor cur = context.getContentResolver().query(Uri.parse("content://sms/"), new String[] { "*" }, null, null, null);
			try
			{
				g_smsDbFields = new HashSet<String>();
				int n = cur.getColumnCount();
				for (int i = 0; i < n; ++i)
				{
					g_smsDbFields.add(cur.getColumnName(i));
					Log.i(Mms.class.getName(), "Found SMS DB Field:" + cur.getColumnName(i));
				}	
			}
			finally
			{
				if (cur != null)
				{
					cur.close();
				}
			}
		}
		
		public static boolean hasSeenField(Context context)
		{
			initialCheckSmsDbFields(context);
			return g_smsDbFields.contains("seen");
		}
		
		public static boolean hasDateSentField(Context context)
		{
			initialCheckSmsDbFields(context);
			return g_smsDbFields.contains("date_sent");
		}
	}
}
