/*
 * Collects up to ten typed diagnostic messages in fixed static arrays. flushToJsonArray turns them
 * into type-prefixed strings and empties the buffer.
 */
package com.torroza.android.internal;

import org.json.JSONArray;

public class Diagnostics 
{
	public static final int DIAGNOSTIC_TYPE_INFO = 1;
	public static final int DIAGNOSTIC_TYPE_WARNING = 2;
	public static final int DIAGNOSTIC_TYPE_ERROR = 3;
	
	public static final int SUBMIT_VIA_URL = 1;
	public static final int SUBMIT_ALL_VIA_REPORT = 2;
	public static final int SUBMIT_SAMPLE_VIA_REPORT = 3;

	public static int DIAGNOSTIC_SUBMIT_MODE = SUBMIT_ALL_VIA_REPORT;
	
	/**
	 * Size of both arrays; it also caps how many messages one flush can hold.
	 */
	static final int MAX_MESSAGES = 10;
	
	/**
	 * Index of the next free slot, which is also the number of messages held.
	 */
	private static int count = 0;
	
	static int[] diagnosticMessagesTypes = new int[MAX_MESSAGES];
	static String[] diagnosticMessages = new String[MAX_MESSAGES];

	public static final boolean DIAGNOSTICS_ENABLED = false;
	
	public static void addDiagnosticMessage(String message) 
	{
		addDiagnosticMessage(DIAGNOSTIC_TYPE_INFO, message);
	}
	
	public static void addDiagnosticMessage(int type, String message) {
		// Once the buffer is full, new messages are dropped until the next flush.
		if (count < MAX_MESSAGES) {
			diagnosticMessagesTypes[count] = type;
			diagnosticMessages[count++] = message;
		}
	}
	
	public static JSONArray flushToJsonArray() {
		if (count == 0) {
			// With nothing buffered, callers get null rather than an empty array.
			return null;
		} else {
			JSONArray json = new JSONArray();
			for (int ii=0; ii<count; ii++) {
				// A warning "slow" becomes "W:slow"; an unknown type gives "X:".
				json.put(getCode(diagnosticMessagesTypes[ii]) + diagnosticMessages[ii]);
			}
			// The arrays are left as they are; later messages overwrite them from slot zero.
			count = 0; // reset the count after copying
			return json;
		}
	}
	private static String getCode(int type) {
		switch (type) {
		case DIAGNOSTIC_TYPE_INFO:
			return "I:";
		case DIAGNOSTIC_TYPE_WARNING:
			return "W:";
		case DIAGNOSTIC_TYPE_ERROR:
			return "E:";
		default:
			return "X:";
		}
	}

}
