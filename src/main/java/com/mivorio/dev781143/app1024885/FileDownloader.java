/*
 * An IntentService that downloads one URI per queued intent to a file path and reports each stage
 * as a local broadcast. onHandleIntent reads the extras and calls downloadFile, which picks the
 * target file and holds a Wi-Fi lock. It then calls DownloadUtil.download with a ProgressNotifier
 * as the callback. The result goes out as a DOWNLOADED, ERROR or CANCELLED broadcast. Cancel
 * requests arrive through onStartCommand on the main thread while the worker thread is busy, so
 * the cancel flags, fromUri, timestamp and notifier are volatile state shared by both threads.
 * onCreate must set broadcastManager before any broadcast can be sent.
 */
package com.mivorio.dev781143.app1024885;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Callback of the running download, replaced for each download. Both cancel paths set its
	 * flag, and onProgress then returns true to DownloadUtil.
	 */
	volatile ProgressNotifier notifier;
	LocalBroadcastManager broadcastManager;
	/**
	 * Service-level cancel flag. It is reset at the start of each onHandleIntent and read after
	 * downloadFile returns, to report CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * URI and timestamp of the request being handled now; onStartCommand checks cancel requests
	 * against them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file when the download finishes or when an existing file is kept. It
	 * returns null when uri or pathname is null, or when an IOException occurs, after broadcasting
	 * ERROR. An unguessable filename throws IllegalArgumentException instead.
	 */
	private File downloadFile(final String uri, final String pathname, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean replace, final Intent originIntent) {
		File result = null;

		if (uri != null && pathname != null) {
			File file = new File(pathname);
			if (file.isDirectory()) {
				final String filename = URLUtil.guessFileName(uri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, filename);
			}

			// Downloads when overwriting is allowed or nothing is there yet; onHandleIntent
			// defaults OVERWRITE to true.
			if (replace || !file.exists()) {
				final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

				try {
					if (wifiLock != null) {
						// Not reference-counted, so the single release below undoes the acquire.
						// If acquire is unsupported, the failure is logged and the download goes
						// ahead without the lock.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					// Kept in a field, before DOWNLOADING goes out, so that a cancel or onDestroy
					// from then on flags the running download.
					notifier = new ProgressNotifier(uri, new Intent(originIntent));
					broadcastDownloading(uri, file.getAbsolutePath(), originIntent);
					// Blocks the worker thread until the transfer ends, fails with IOException, or
					// the notifier reports a cancel.
					DownloadUtil.download(uri, file, acceptHeader, unacceptableMimeTypes, notifier);

					result = file;
				} catch (final IOException e) {
					e.printStackTrace();
					broadcastError(uri, e.getMessage(), originIntent);
				} finally {
					// Checked with isHeld because acquire may have failed or been skipped.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			} else {
				// Keep the existing file when overwriting is not allowed
				result = file;
			}
		}

		return result;
	}

	/**
	 * Each broadcast helper copies every extra of the originating intent first. FROM_URI and the
	 * other keys are written after that, so they override copied values with the same key.
	 */
	private void broadcastCancelled(final String uri, final Intent originIntent) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originIntent != null) {
			broadcast.putExtras(originIntent.getExtras());
		}

		broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", uri);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * TO_PATH holds the absolute path of the finished file.
	 */
	private void broadcastDownloaded(final String uri, final String path, final Intent originIntent) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originIntent != null) {
			broadcast.putExtras(originIntent.getExtras());
		}

		broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", uri);
		broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent once the target file is known and just before the transfer begins.
	 */
	private void broadcastDownloading(final String uri, final String path, final Intent originIntent) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originIntent != null) {
			broadcast.putExtras(originIntent.getExtras());
		}

		broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", uri);
		broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The message comes from the IOException or a string resource and may be null.
	 */
	private void broadcastError(final String uri, final String error, final Intent originIntent) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originIntent != null) {
			broadcast.putExtras(originIntent.getExtras());
		}

		broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", uri);
		broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper and ProgressNotifier depend on this being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running download as well, so its next onProgress call tells DownloadUtil to
		// stop.
		cancelled = true;
		if (notifier != null) {
			notifier.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel of an earlier download does not carry over to this one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev781143.app1024885.extra.TIMESTAMP", 0);
		final String toPathname = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev781143.app1024885.extra.UNACCEPTABLE_MIME_TYPES");
		// OVERWRITE defaults to true, so an existing file is replaced unless the caller says
		// otherwise.
		final boolean replace = intent.getBooleanExtra("com.mivorio.dev781143.app1024885.extra.OVERWRITE", true);

		// A missing FROM_URI or TO_PATH gives ERROR, possibly with a null FROM_URI.
		if (fromUri != null && toPathname != null) {
			final File file = downloadFile(fromUri, toPathname, acceptHeader, unacceptableMimeTypes, replace, intent);
			// Cancel is checked first, so a download flagged during the transfer reports CANCELLED
			// even if the file came back. A null file without a cancel already sent ERROR inside
			// downloadFile.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (file != null) {
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		} else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, rather than queued. A queued intent
			// would run only after the current download had finished.
			if (action != null && action.equals("com.mivorio.dev781143.app1024885.FileDownloader.action.CANCEL")) {
				final String uri = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.mivorio.dev781143.app1024885.extra.TIMESTAMP", 0);

				// Ignore a cancel request that is older than the current download.
				boolean isCurrent = true;
				// A cancel stamped 100 against a current download stamped 200 is ignored. A zero
				// on either side turns the check off.
				if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
					isCurrent = false;
				}

				// && binds tighter than ||, so a cancel with no URI stops whatever is running.
				// Otherwise the URI must be non-empty, equal fromUri, and be current.
				if (uri == null || uri.length() > 0 && uri.equals(fromUri) && isCurrent) {
					cancelled = true;
					if (notifier != null) {
						notifier.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
				// The cancel intent never reaches the work queue.
				return START_NOT_STICKY;
			}
		}

		// Any other intent is queued for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Download callback that sends PROGRESS broadcasts for one URI, using a copy of the
	 * originating intent.
	 */
	final class ProgressNotifier implements DownloadUtil.DownloadCallback {
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;

		ProgressNotifier(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize() {
			// 5% of the total size, but at least 2 MB
			return Math.max((int) (0.05 * totalBytes), 1024 * 1024 * 2);
		}

		@Override
		public final boolean onProgress(final long progress) {
			// No PROGRESS is sent once cancelled; the returned flag is the stop signal for
			// DownloadUtil.
			if (!cancelled) {
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev781143.app1024885.FileDownloader.broadcast.PROGRESS");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					broadcast.putExtras(originalIntent.getExtras());
				}

				broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.PROGRESS_BYTES", progress);
				broadcast.putExtra("com.mivorio.dev781143.app1024885.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(broadcast);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			// Stays 0 until DownloadUtil calls this; both getChunkSize and PROGRESS read it.
			this.totalBytes = totalBytes;
		}
	}
}
