/*
 * Serves any file in the app's files directory named by the URI's last path segment, always typed
 * text/html; query and insert return null, and delete and update return 0.
 */
package com.renmevel.ashley.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

// Lends the mail program the app's private files that a mail grants it, read only.
public class AttachmentProvider extends ContentProvider {
	/**
	 * The mode and earlier segments are ignored, so …/amortization.html opens amortization.html; a
	 * missing file throws FileNotFoundException.
	 */
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getContext().getFileStreamPath(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	public String getType(Uri uri) {
		return "text/html";
	}

	public boolean onCreate() {
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
