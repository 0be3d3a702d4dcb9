/*
 * Base class for append-only XML log files. The constructor creates a fresh file containing a byte
 * order mark, an XML declaration and an empty root element named fileName plus _list. Subclasses
 * add an entry by calling open(), which cuts off the closing root tag, then begin, item and end,
 * then close(), which writes the tag back. Between entries the file is therefore a complete
 * document.
 */
package edu.mit.media.ie.shair.emergency_app.log;

import android.content.Context;
import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class XMLLog {
	private static final String TAG = "XMLLog";
	
	private File logFile;
	/**
	 * Non-null only between a successful open() and the next close(). The content writers silently
	 * skip their output when it is null.
	 */
	private RandomAccessFile output;
	/**
	 * The closing root tag, kept so that open() can cut exactly this many characters off the end
	 * and close() can restore them.
	 */
	private final String endLine;
	
	protected XMLLog(final Context context, final String fileName) {
		String localId = ContentUtil.getLocalId();
		String nowString = TimeUtil.getNowString();
		// The file name joins the local id, the log name and the current time string, inside the
		// app's external files directory.
		logFile = new File(context.getExternalFilesDir(null), localId + "_"
				+ fileName + "_" + nowString + ".xml");
		Log.i(TAG, "logFile = " + logFile.getAbsolutePath());
		
		// create the file
		String firstLine = "<?xml version=\"1.0\"?>\n";
		String outMostTag = fileName + "_list";
		String startLine = "<" + outMostTag + ">\n";
		endLine = "</" + outMostTag + ">\n";
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(logFile, false);
			try {
				// UTF-8 byte order mark
				output.write(0xEF);
				output.write(0xBB);
				output.write(0xBF);
				output.write(firstLine.getBytes());
				output.write(startLine.getBytes());
				// The empty root is written already closed, so the file is a complete document
				// even before any entry.
				output.write(endLine.getBytes());
			} catch (IOException e) {
				Log.e(TAG, "failed to write to file: " + e.toString());
				e.printStackTrace();
			}
			output.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "failed to create file: " + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "failed to close file: " + e.toString());
			e.printStackTrace();
		}
	}
	
	// reopens the file and cuts off the closing tag so new entries can be appended
	protected boolean open() {
		if (output == null) {
			try {
				output = new RandomAccessFile(logFile, "rw");
				// Truncating by the closing tag's length leaves the cursor right after the last
				// entry, which is where the next one is written.
				long seekPos = output.length() - endLine.length();
				output.setLength(seekPos);
				output.seek(seekPos);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "failed to open file: " + e.toString());
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				Log.e(TAG, "failed to access file: " + e.toString());
				e.printStackTrace();
				// This point is reached only after the RandomAccessFile was created, because its
				// constructor reports failure as FileNotFoundException. The handle is closed and
				// cleared so that a later open() starts over.
				try {
					output.close();
				} catch (IOException e1) {
					Log.e(TAG, "failed to close file: " + e1.toString());
					e1.printStackTrace();
				}
				output = null;
				return false;
			}
		}
		return true;
	}
	
	protected void close() {
		if (output != null) {
			try {
				// Restores the closing root tag after the entries just written. The handle is
				// closed and cleared even if this write fails.
				output.write(endLine.getBytes());
			} catch (IOException e) {
				Log.e(TAG, "failed to write to file: " + e.toString());
				e.printStackTrace();
			}
			try {
				output.close();
			} catch (IOException e1) {
				Log.e(TAG, "failed to close file: " + e1.toString());
				e1.printStackTrace();
			}
			output = null;
		}
	}
	
	// add content
	protected void begin(final int level, final String tag) throws IOException {
		if (output != null) {
			output.write((genSpace(level) + "<" + tag + ">\n").getBytes());
		}
	}
	
	protected void end(final int level, final String tag) throws IOException {
		if (output != null) {
			output.write((genSpace(level) + "</" + tag + ">\n").getBytes());
		}
	}
	
	protected void item(final int level, final String tag, final String val) throws IOException {
		if (output != null) {
			// The value is escaped but the tag is not. A null value ends up as the text null
			// through string concatenation.
			output.write((genSpace(level) + "<" + tag + ">" + escape(val) + "</" + tag + ">\n").getBytes());
		}
	}

	private static String escape(final String val) {
		if (val == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added for < and > are not escaped again;
		// for example, a<b&c becomes a&lt;b&amp;c.
		return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String genSpace(final int level) {
		String space = "";
		for (int i = 0; i < level; i++) {
			// Indentation is four spaces per level: level 2 gives eight spaces, and zero or a
			// negative level gives none.
			space += "    ";
		}
		return space;
	}
}
