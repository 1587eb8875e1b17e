package com.dalmenix.smssync;

import android.net.Uri;

import java.util.ArrayList;

/**
 * One SMS or MMS as the backup, restore and sync code passes it around. A message with
 * attachments is an MMS.
 */
public class Mms {
	public long dateMsecs;
	public boolean fSend;
	public String number;
	public String person;
	public String content;
	public String subject;
	/** 1 when the message has been read; a new incoming message has 0. */
	public int readed = 1;
	public ArrayList<Attachment> attachments;

	public static class Attachment {
		public String mimeType;
		public String contentName;
		public String textData;
		public Uri fileUri;
	}
}
