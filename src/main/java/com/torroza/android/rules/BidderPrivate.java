/*
 * Looks up an attribution id through another app's content provider by querying one column and
 * returning the value from the first row, or null when the query gives no cursor or no rows.
 */
package com.torroza.android.rules;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

class BidderPrivate {
	private static final Uri FACEBOOK_ATTRIBUTION_ID_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
	private static final String FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME = "aid";
	private static final String TAG = "BidderPrivate";
	
	public static String getFacebookAttributionId(Context context)
	{
		String attributionId = null;
		
		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = {FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME};
		Cursor cursor = contentResolver.query(FACEBOOK_ATTRIBUTION_ID_URI, projection, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME);
				attributionId = cursor.getString(columnIndex);
			}
		} finally {
			// The cursor is closed in finally so it is released even if reading the column throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return attributionId;
	}
}
