/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks downloads,
 * refusals, cancels, deletes and saved state through the broadcasts the service sends. Services
 * the code under test starts are queued by the shadow application, and drive runs the next one by
 * hand. Broadcasts arrive on the main looper, which await idles while polling, and the receiver
 * from setUp records each one for received to search.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String EXTRA = "com.mivorio.dev781143.app1024885.extra.";
	/**
	 * 3000 zero bytes: the body of /track.mp3 and the content the downloaded file must equal.
	 */
	private static final byte[] AUDIO = new byte[3000];
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
	/**
	 * Holds /slow.mp3 after its first megabyte until a test or tearDown counts it down.
	 */
	private final CountDownLatch slowGate = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> cacheController;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool keeps a /slow.mp3 handler blocked on the gate from holding up other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.createContext("/page.mp3", exchange -> {
			// Served as text/html so the download is refused; the ERROR message must name that
			// type.
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("<p>x".getBytes("UTF-8"));
			exchange.close();
		});
		// 1 MB, then the rest once the test opens the gate: more than one 2 MB progress chunk
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 5 << 20);
			OutputStream out = exchange.getResponseBody();
			try {
				out.write(new byte[1 << 20]);
				out.flush();
				slowGate.await(10, TimeUnit.SECONDS);
				out.write(new byte[4 << 20]);
			} catch (Exception ignored) {
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADING",
				"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
				"AudioCache.broadcast.LOADED", "FileDownloader.broadcast.CANCELLED"}) {
			filter.addAction("com.mivorio.dev781143.app1024885." + action);
		}
		// Listing CATEGORY_DEFAULT lets the filter match broadcasts carrying that category as well
		// as those with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		cache = cacheController.get();
	}

	@After
	public void tearDown() {
		// Releases a /slow.mp3 handler still waiting, so no server thread stays parked for up to
		// 10 s.
		slowGate.countDown();
		server.stop(0);
	}

	/**
	 * Delivers an AudioCache action with one string extra to the cache service as start id 1.
	 */
	private void command(String action, String extra, String value) {
		cacheController.withIntent(new Intent("com.mivorio.dev781143.app1024885.AudioCache.action." + action)
				.putExtra(EXTRA + extra, value)).startCommand(0, 1);
	}

	/** Starts the service the code under test asked for last. */
	private <T extends Service> ServiceController<T> drive(Class<T> type) {
		// Takes the next queued start request, checks that it targets the expected class, and runs
		// it in a new service through onCreate and onStartCommand.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s; each round idles the main looper so queued
		// broadcasts run before the next check, and the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private Intent received(String action) {
		// The first recorded broadcast whose action ends with the suffix, or null; "CANCELLED"
		// thus matches the FileDownloader broadcast.
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith(action)) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void downloadEndsWithTheFileInTheCache() throws Exception {
		String key = base + "/track.mp3";
		command("DOWNLOAD", "FROM_URI", key);
		// The DOWNLOAD command queues a FileDownloader start, which drive runs.
		drive(FileDownloader.class);
		await(() -> received("AudioCache.broadcast.DOWNLOADED") != null);
		File file = new File(cache.getCachedPath(key));
		assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		CacheItem item = cache.getCacheItem(key);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void refusedDownloadShowsNoForegroundNotification() {
		// A static flag shared by every test in the JVM, so finally restores it even when the
		// assert fails.
		CacheSettings.cacheEnabled = false;
		try {
			assertFalse(cache.enqueueDownload(base + "/track.mp3"));
		} finally {
			CacheSettings.cacheEnabled = true;
		}
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void htmlAnswerIsRefusedWithAnError() throws Exception {
		String key = base + "/page.mp3";
		command("DOWNLOAD", "FROM_URI", key);
		drive(FileDownloader.class);
		await(() -> received("AudioCache.broadcast.ERROR") != null);
		Intent error = received("AudioCache.broadcast.ERROR");
		assertEquals(key, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(key).state);
		assertFalse(new File(cache.getCachedPath(key)).exists());
	}

	@Test
	public void cancelStopsADownload() throws Exception {
		String key = base + "/slow.mp3";
		cache.enqueueDownload(key);
		ServiceController<FileDownloader> downloader = drive(FileDownloader.class);
		await(() -> received("AudioCache.broadcast.DOWNLOADING") != null);
		// cancelDownload queues a new FileDownloader start; delivering it to the running
		// downloader as start id 2 lets the same instance see the cancel.
		cache.cancelDownload(key);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Opening the gate lets the server handler send the rest, so the downloader's read is not
		// left waiting on the socket.
		slowGate.countDown();
		// one CANCELLED from the cancel request, one when the download has stopped
		await(() -> broadcasts.stream().filter(i -> i.getAction().endsWith("CANCELLED")).count() == 2);
		// A short pause and one more idle let any late broadcast arrive before the checks that no
		// ERROR came.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(key).state);
		assertNull(received("AudioCache.broadcast.ERROR"));
		assertFalse(new File(cache.getCachedPath(key)).exists());
		assertFalse(new File(cache.getCachedPath(key) + ".tmp").exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String key = base + "/track.mp3";
		File file = new File(cache.getCachedPath(key));
		// Puts a file at the cache path by hand and marks the item cached, so the delete has
		// something to remove.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		cache.setItemFlag(key, true);
		// DELETE is handled by the cache service itself; no other service is driven.
		command("DELETE", "FROM_URI", key);
		await(() -> received("AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(key).cached);
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(key).state);
	}

	@Test
	public void savedCacheLoadsWithTheSameItems() throws Exception {
		// State, cached flag and size are each set, and each must survive the save and load.
		cache.setItemStatus("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
		cache.setItemFlag("http://a/1.mp3", true);
		cache.setItemSize("http://a/2.mp3", 42);
		command("SAVE_CACHE", "FILENAME", "test_cache.dat");
		drive(AudioCacheSaver.class);
		await(() -> received("AudioCache.broadcast.SAVED") != null);
		AudioCacheService.registerCache("test_cache.dat", null);

		// A second, fresh service; selecting the file queues an AudioCacheLoader start.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.selectFile("test_cache.dat");
		drive(AudioCacheLoader.class);
		await(() -> received("AudioCache.broadcast.LOADED") != null);
		CacheItem first = other.getCacheItem("http://a/1.mp3");
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.state);
		assertTrue(first.cached);
		// The loaded filename equals the path the first service computes for the same key.
		assertEquals(cache.getCachedPath("http://a/1.mp3"), first.filename);
		assertEquals(42, other.getCacheItem("http://a/2.mp3").size);
	}
}
