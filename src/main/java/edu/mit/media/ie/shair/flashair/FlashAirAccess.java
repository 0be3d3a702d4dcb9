package edu.mit.media.ie.shair.flashair;

import com.google.common.io.ByteStreams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//
// HTTP access to the FlashAir card: command.cgi, upload.cgi and plain file requests
//
final class FlashAirAccess
{
	private static final int TIMEOUT = 10000; // msec
	private static final String BOUNDARY = "MP2PFlashAirBoundary";

	// GET the url and return the whole answer, line breaks kept. A 404 throws FileNotFoundException.
	static String getString(final String url) throws IOException
	{
		return readString(getFile(url));
	}

	// GET the url; the caller closes the stream. A 404 throws FileNotFoundException.
	static InputStream getFile(final String url) throws IOException
	{
		return open(url).getInputStream();
	}

	// POST localDir/localFile as multipart/form-data under remoteName; true if the card answers SUCCESS
	static boolean putFile(final String url, final String localDir,
			final String localFile, final String remoteName) throws IOException
	{
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		out.write(("--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + remoteName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(localDir + "/" + localFile);
		try{
			ByteStreams.copy(in, out);
		}
		finally{
			in.close();
		}
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
		return readString(conn.getInputStream()).contains("SUCCESS");
	}

	private static HttpURLConnection open(final String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	// read the whole stream as UTF-8 text and close it
	private static String readString(final InputStream in) throws IOException
	{
		try{
			return new String(ByteStreams.toByteArray(in), "UTF-8");
		}
		finally{
			in.close();
		}
	}
}
