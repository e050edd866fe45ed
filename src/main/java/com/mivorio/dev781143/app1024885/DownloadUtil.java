/*
 * Streams an HTTP response into a temporary file in 8 KB reads. The content type is checked before
 * any byte is written, and progress goes to a DownloadCallback. The finally block always
 * disconnects. It also removes the temporary file on every exit that did not end with the rename,
 * including a stop requested by the callback.
 */
package com.mivorio.dev781143.app1024885;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file. The data goes to a ".tmp" file next to it, which is renamed when
 * complete and removed when the download fails or is cancelled.
 */
public final class DownloadUtil {
	private DownloadUtil() {
	}

	/**
	 * Throws an IOException when the server fails or answers with one of unacceptableMimeTypes.
	 * Progress is reported every getChunkSize() bytes; the download stops when onProgress returns
	 * true.
	 */
	public static void download(final String uri, final File file, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final DownloadCallback callback) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		final File temp = new File(file.getPath() + ".tmp");
		boolean complete = false;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// HttpURLConnection.getInputStream throws for an error status, so a failing server
			// ends here, before any file or folder is created.
			final InputStream in = connection.getInputStream();
			String type = connection.getContentType();
			// Parameters are dropped and case is folded, so "Text/HTML; charset=utf-8" becomes
			// "text/html" before the lookup; a missing type becomes "".
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
				throw new IOException("Unacceptable content type " + type + " for " + uri);
			}
			// getContentLengthLong gives -1 when the length is unknown, and that value is passed
			// on as is.
			callback.setTotalBytes(connection.getContentLengthLong());
			final File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			final byte[] buffer = new byte[8192];
			long total = 0;
			long reported = 0;
			try (OutputStream out = new FileOutputStream(temp)) {
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					// A report follows once at least one chunk has arrived since the last one.
					// With a chunk size of 16384 and full 8192-byte reads, reports come at 16384,
					// 32768 and so on. Bytes after the last full chunk are not reported.
					if (total - reported >= callback.getChunkSize()) {
						reported = total;
						if (callback.onProgress(total)) {
							// Returning here skips the rename, so complete stays false and the
							// finally block deletes the partial temporary file. The caller sees a
							// normal return.
							return;
						}
					}
				}
			}
			// renameTo reports failure only by returning false, which is turned into an
			// IOException here; the temporary file is then deleted.
			if (!temp.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
			complete = true;
		} finally {
			connection.disconnect();
			if (!complete) {
				temp.delete();
			}
		}
	}

	public interface DownloadCallback {
		/** Bytes between two progress reports. */
		int getChunkSize();

		/** Bytes so far; returns true when the download is to stop. */
		boolean onProgress(long progress);

		void setTotalBytes(long totalBytes);
	}
}
