/*
 * Fetches a URL on a background thread into a ".part" file next to XMLfunctions.PATH. It renames
 * that file over the path only after the whole body is written, so a download cut off part-way
 * never replaces the saved file.
 */
package com.jalrabex.android.core;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the support XML from the URL given to execute() and saves it at XMLfunctions.PATH.
 * A failed download is logged and leaves the saved file as it was.
 */
public class DownloadFile extends AsyncTask<String, Void, Void> {
	private static final String LOG_TAG = DownloadFile.class.getSimpleName();

	@Override
	protected Void doInBackground(String... urls) {
		File target = new File(XMLfunctions.PATH);
		File partial = new File(XMLfunctions.PATH + ".part");
		try {
			InputStream in = new URL(urls[0]).openConnection().getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[4096];
				int count;
				// read returns -1 at end of stream, and the loop stops on any count that is not
				// above zero.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!partial.renameTo(target)) {
				Log.e(LOG_TAG, "Could not save " + target);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Download of " + urls[0] + " failed", e);
			// The half-written file is removed so that a later run starts fresh.
			partial.delete();
		}
		return null;
	}
}
