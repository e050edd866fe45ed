/*
 * TrackInfoTask that takes a stream URI and, in the background, fetches /7.html from the same
 * protocol, host and port, turning the page into a DownloadResult. A failure leaves its code in
 * code and sets the inherited error string. onPostExecute then calls onError on a DownloadListener
 * before the base class handles the result. doInBackground writes uri and code, and onPostExecute
 * reads them afterwards.
 */
package com.mivorio.dev781143.app1024885;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The live-stream status task: reads the status page /7.html of the stream's server, whose text is
 * "current listeners,online,peak,max,unique listeners,bitrate,song title".
 * A page it can't read is reported with a code: the HTTP response code (-1 for no valid HTTP response),
 * -2 when no connection could be made, -3 when the page is not a status page.
 */
class Downloader extends TrackInfoTask<String, DownloadResult> {
	interface DownloadListener extends TrackInfoResult {
		/** uri is the stream whose status page failed. */
		void onError(String uri, int code);
	}

	private String uri;
	private int code;

	Downloader(TrackInfoResult listener) {
		super(listener);
	}

	@Override
	protected DownloadResult doInBackground(String... params) {
		uri = params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uri);
			// The path, query and user info of the stream URI are dropped. getPort() is -1 when
			// the URI names no port, and URL then uses the protocol's default.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Such servers give the page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// A non-200 code such as 404 stays as the reported code.
			code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				DownloadResult result = parse(read(connection.getInputStream()));
				if (result != null) {
					return result;
				}
				code = -3;
			}
		} catch (IOException | ClassCastException e) {
			code = -2;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached on every failure path; a non-null error is what onPostExecute tests before
		// calling onError.
		error = "Status page of " + uri + ": " + code;
		return null;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		// A listener that only implements TrackInfoResult gets no error callback, only the base
		// class handling.
		if (error != null && listener instanceof DownloadListener) {
			((DownloadListener) listener).onError(uri, code);
		}
		super.onPostExecute(result);
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// The whole body is decoded as UTF-8 after reading, so a multibyte character split
			// across two reads stays intact.
			return out.toString("UTF-8");
		}
	}

	/** The figures of a status page, or null when it is not one. */
	private static DownloadResult parse(String page) {
		// Html.fromHtml strips tags and decodes entities. The limit of 7 keeps commas inside the
		// song title: "3,1,10,100,5,128,Artist, Title" gives the title "Artist, Title".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// Exactly six fields, with no title, are accepted and give an empty description.
		if (fields.length < 6) {
			return null;
		}
		try {
			DownloadResult result = new DownloadResult(fields.length > 6 ? fields[6].trim() : "");
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
