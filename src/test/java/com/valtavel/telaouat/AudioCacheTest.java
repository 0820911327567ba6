package com.valtavel.telaouat;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the audio cache the way the app does: intents to AudioCacheService, whose worker
 * services are taken from the started-service queue and run, against an HTTP server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * The cache file made current in setUp; tests that check what was saved read it back from
	 * disk.
	 */
	private static final String CACHE = "audio_cache.dat";
	/**
	 * An older cache file that the merge test writes directly and then expects the loader to
	 * delete.
	 */
	private static final String OLD = "Audio626915_cache.dat";
	/**
	 * A second cache file the service switches to while a download for the first is still running.
	 */
	private static final String NEXT = "next_cache.dat";
	/**
	 * Action names are PREFIX + "action." + name and broadcast names are PREFIX + "broadcast." +
	 * name.
	 */
	private static final String PREFIX = "com.valtavel.telaouat.AudioCache.";
	private static final String EXTRA = "com.valtavel.telaouat.extra.";
	/**
	 * Filled with 7 in setUp; /song.mp3 serves all 70000 bytes at once, /slow.mp3 sends them twice
	 * with a pause between.
	 */
	private static final byte[] AUDIO = new byte[70000];
	
	/**
	 * Appended by the receiver as the main looper delivers broadcasts, so it only grows during
	 * idle().
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Counts only send calls, so slow.mp3 requests are not included.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Released once the first half of the slow body has been flushed, so the cancel test knows the
	 * download is under way.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Holds back the second half of the slow body until the test or tearDown counts it down.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Written on the server's handler threads and read on the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	
	private HttpServer server;
	private String base;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	
	@Before
	public void setUp() throws Exception
	{
		Arrays.fill(AUDIO, (byte) 7);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", AUDIO));
		server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/slow.mp3", this::sendSlowly);
		// A cached pool, so the slow handler blocking on its latch does not stall other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		
		app = RuntimeEnvironment.getApplication();
		AppHost.newProcess();
		IntentFilter filter = new IntentFilter();
		// Registers all eight broadcast actions the tests look for, each built from PREFIX.
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"CANCELLED", "ERROR", "LOADED", "SAVED" })
			filter.addAction(PREFIX + "broadcast." + action);
		// A filter only matches intents whose categories it lists, so broadcasts that carry the
		// default category still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		
		// As the activity does once bound: the shared cache file becomes current and is loaded.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.setCurrentFile(CACHE, false);
		runNext(AudioCacheLoader.class);
		// Drops the LOADED broadcast from setUp so each test sees only its own broadcasts.
		broadcasts.clear();
	}
	
	@After
	public void tearDown()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Releases a slow handler still waiting, so it is not left blocked for up to 10 seconds
		// while the server stops.
		slowRelease.countDown();
		server.stop(0);
	}
	
	@Test
	public void downloadLandsTheFileMarksItCachedAndSavesTheCache() throws Exception
	{
		String uri = base + "/song.mp3";
		String path = downloadSong(uri);
		
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// The server records the Accept header of the last request it served.
		assertEquals("audio/*", acceptHeader);
		assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
		assertEquals(CACHE, last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Reads the saved file from disk, which shows the SAVED broadcast matches what was
		// actually written.
		assertTrue(AudioCacheMap.read(app.getFileStreamPath(CACHE), 8).isCached(uri));
	}
	
	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		String uri = base + "/slow.mp3";
		service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
		// Takes the downloader's intent without running it, so it can be started on its own thread
		// below.
		Intent request = shadowOf(app).getNextStartedService();
		String path = request.getStringExtra(EXTRA + "TO_PATH");
		
		// The downloader runs on its own worker thread, as it does on a device.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		// onStartCommand rather than onHandleIntent, so the job runs on the downloader's worker
		// thread and the test thread stays free to send the cancel.
		downloader.onStartCommand(request, 0, 1);
		// Waits until half the body has arrived, so the cancel lands in the middle of the
		// transfer.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		
		// As the track menu's cancel sends it.
		Intent cancel = new Intent("com.valtavel.telaouat.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		cancel.putExtra(EXTRA + "FROM_URI", uri);
		cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
		cancel.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", service.currentFilename);
		downloader.onStartCommand(cancel, 0, 2);
		// Released only after the cancel is sent, so the download cannot finish first.
		slowRelease.countDown();
		
		await(() -> service.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertFalse(service.isCached(uri));
	}
	
	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		String uri = base + "/song.mp3";
		String path = downloadSong(uri);
		
		service.onStartCommand(request("DELETE", uri), 0, 2);
		
		await(() -> last("DELETED") != null);
		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// The item stays known to the service but goes back to READY once its file is gone.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
	}
	
	@Test
	public void aDownloadThatEndsEarlyLeavesTheNextOneToSaveAndLeaveTheForeground() throws Exception
	{
		String uri = base + "/song.mp3";
		downloadSong(uri);
		// The track is already cached, so this request ends at once with ALREADY_IN_CACHE and
		// starts no worker.
		service.onStartCommand(request("DOWNLOAD", uri), 0, 2);
		idle();
		assertNotNull(last("ALREADY_IN_CACHE"));
		
		// HttpServer matches contexts by path prefix, so /song.mp3/second gets the same handler
		// but is a separate cache entry.
		String second = base + "/song.mp3/second";
		downloadSong(second);
		
		// The save that follows the later download still runs, and the service leaves the
		// foreground.
		assertTrue(AudioCacheMap.read(app.getFileStreamPath(CACHE), 8).isCached(second));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void overwriteReplacesTheCachedFile() throws Exception
	{
		String uri = base + "/song.mp3";
		String path = downloadSong(uri);
		// The file cached earlier differs from the one the server has now.
		Files.write(new File(path).toPath(), new byte[3100]);
		
		Intent again = request("DOWNLOAD", uri);
		// Without OVERWRITE the request would end as ALREADY_IN_CACHE, as in
		// aCachedTrackIsNotDownloadedAgain.
		again.putExtra(EXTRA + "OVERWRITE", true);
		service.onStartCommand(again, 0, 2);
		runNext(FileDownloader.class);
		
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
	}
	
	@Test
	public void deleteWorksOffline() throws Exception
	{
		String uri = base + "/song.mp3";
		String path = downloadSong(uri);
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the service sees being offline; a download would then queue
		// nothing.
		shadowOf(manager).setActiveNetworkInfo(null);
		
		service.onStartCommand(request("DELETE", uri), 0, 2);
		
		await(() -> !new File(path).exists() && !service.isCached(uri));
	}
	
	@Test
	public void aDeleteThatEndsAfterTheServiceIsGoneStillUncachesTheItem() throws Exception
	{
		String uri = base + "/song.mp3";
		downloadSong(uri);
		// Kept so the deletion can be checked on this map after the service that started it is
		// destroyed.
		AudioCacheMap map = service.cacheMap;
		
		service.onStartCommand(request("DELETE", uri), 0, 2);
		controller.destroy();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		
		// The delete finishes on another thread, so this polls the captured map instead of the new
		// service.
		await(() -> !map.isCached(uri));
	}
	
	@Test
	public void saveCacheThenANewServiceLoadsIt() throws Exception
	{
		String uri = base + "/podcast.mp3";
		service.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
		service.setItemValue(uri, 42);
		Intent save = new Intent(PREFIX + "action.SAVE_CACHE", null, app, AudioCacheService.class);
		// The statuses and value above are changes, so the save is not skipped.
		save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.onStartCommand(save, 0, 2);
		runNext(AudioCacheSaver.class);
		assertEquals(CACHE, last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		
		// A new process: nothing in memory, the file is read back.
		controller.destroy();
		// Removes workers left in the queue, so runNext below finds the loader the new service
		// starts.
		shadowOf(app).clearStartedServices();
		// Drops the map kept in memory across service instances, so the new service must read the
		// file.
		AudioCacheService.putCacheMap(CACHE, null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.setCurrentFile(CACHE, false);
		// Before the loader runs, the item is not known yet.
		assertFalse(service.hasItem(uri));
		runNext(AudioCacheLoader.class);
		
		assertEquals(CACHE, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(42, service.getItem(uri).value);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
	}
	
	@Test
	public void mergeAndDeleteTakesInTheOldCacheFile() throws Exception
	{
		String oldUri = base + "/old.mp3";
		String newUri = base + "/new.mp3";
		File oldTrack = new File(app.getFilesDir(), "old.mp3");
		Files.write(oldTrack.toPath(), AUDIO);
		AudioCacheMap old = new AudioCacheMap(8, null);
		old.setPath(oldUri, oldTrack.getPath());
		old.setCached(oldUri, true);
		old.write(app.getFileStreamPath(OLD));
		// A queued item already in the current cache, to check that merging keeps its status.
		service.setItemStatus(newUri, CacheItem.CacheStatus.QUEUED);
		
		// As the activity sends it for its own, older cache file.
		Intent merge = new Intent(app, AudioCacheLoader.class);
		merge.putExtra(EXTRA + "FILENAME", OLD);
		merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
		// Run directly rather than through the queue, since the service did not start this loader.
		run(merge);
		
		assertEquals(OLD, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(oldUri));
		assertEquals(oldTrack.getPath(), service.getItemPath(oldUri));
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(newUri).status);
		assertTrue(AudioCacheService.isMarkedNotFound(app, OLD));
		assertNull(AudioCacheService.getCacheMap(OLD));
		// The old file is removed off the test thread, so this polls rather than asserting at
		// once.
		await(() -> !app.getFileStreamPath(OLD).exists());
	}
	
	@Test
	public void anHtmlPageIsRefused() throws Exception
	{
		String uri = base + "/page.mp3";
		service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
		// runNext returns the started intent, whose TO_PATH tells where the file would have
		// landed.
		String path = runNext(FileDownloader.class).getStringExtra(EXTRA + "TO_PATH");
		
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
		// The error names the content type the server sent.
		assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
	}
	
	@Test
	public void aCachedTrackIsNotDownloadedAgain() throws Exception
	{
		String uri = base + "/song.mp3";
		String path = downloadSong(uri);
		// Snapshot of requests served so far, so no new request can be counted.
		int served = requests.get();
		
		service.onStartCommand(request("DOWNLOAD", uri), 0, 2);
		idle();
		
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// Nothing was started, so no downloader could have run.
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals(served, requests.get());
	}
	
	@Test
	public void offlineNothingIsQueued() throws Exception
	{
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		String uri = base + "/song.mp3";
		
		service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
		idle();
		
		assertNull(shadowOf(app).peekNextStartedService());
		assertFalse(service.hasItem(uri));
		// Zero requests reached the server at all.
		assertEquals(0, requests.get());
	}
	
	@Test
	public void pastItsSizeTheEldestItemIsEvictedAndItsFileDeleted() throws Exception
	{
		List<String> deleted = new ArrayList<String>();
		// The listener records only deletions that succeeded, keyed by URI.
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> { if (success) deleted.add(fromUri); });
		File[] files = new File[3];
		// Caching three items in a map sized 2: uri0 was set first, so adding uri2 evicts it,
		// leaving uri1 and uri2.
		for (int i = 0; i < 3; i++)
		{
			files[i] = new File(app.getFilesDir(), "track" + i + ".mp3");
			Files.write(files[i].toPath(), AUDIO);
			map.setPath("uri" + i, files[i].getPath());
			map.setCached("uri" + i, true);
		}
		
		// The evicted file is deleted on another thread, so this waits for the listener.
		await(() -> !deleted.isEmpty());
		assertEquals(Arrays.asList("uri0"), deleted);
		assertFalse(files[0].exists());
		assertFalse(map.contains("uri0"));
		assertTrue(files[1].exists() && map.isCached("uri1") && map.isCached("uri2"));
	}
	
	@Test
	public void aDownloadForAnotherCacheFileIsSavedIntoThatFile() throws Exception
	{
		String uri = base + "/song.mp3";
		service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
		// Taken before the switch, so the download was requested for CACHE.
		Intent request = shadowOf(app).getNextStartedService();
		
		// The app switches to another cache file while the download runs.
		service.setCurrentFile(NEXT, false);
		runNext(AudioCacheLoader.class);
		run(request);
		// With CACHE no longer current, the finished download is written by an AudioCacheUpdater
		// instead of an AudioCacheSaver.
		runNext(AudioCacheUpdater.class);
		
		String path = request.getStringExtra(EXTRA + "TO_PATH");
		assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// NEXT is now current and never had the item.
		assertFalse(service.hasItem(uri));
		AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath(CACHE), 8);
		assertTrue(saved.isCached(uri));
		assertEquals(path, saved.getPath(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
		assertTrue(new File(path).exists());
	}
	
	
	//  Helpers
	
	/**
	 * The service's request of the given action (DOWNLOAD, DELETE) for a track.
	 */
	private Intent request(String action, String uri)
	{
		Intent intent = new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		return intent;
	}
	
	/**
	 * Downloads through the service and runs the save that follows; returns the file's path.
	 */
	private String downloadSong(String uri) throws Exception
	{
		// The DOWNLOAD request starts exactly one FileDownloader; once it finishes, an
		// AudioCacheSaver follows.
		service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
		String path = runNext(FileDownloader.class).getStringExtra(EXTRA + "TO_PATH");
		runNext(AudioCacheSaver.class);
		return path;
	}
	
	private Intent runNext(Class<?> expected) throws Exception
	{
		// Asserts the queued worker is the expected class, so a wrong or missing start fails with
		// its name.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(expected.getSimpleName() + " was not started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		run(intent);
		return intent;
	}
	
	/**
	 * Runs a worker service's job on this thread, then delivers the broadcasts it sent.
	 */
	private void run(Intent intent) throws Exception
	{
		String name = intent.getComponent().getClassName();
		// Calls onHandleIntent directly, so the job finishes on the test thread before run
		// returns.
		if (name.equals(FileDownloader.class.getName()))
			Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		else if (name.equals(AudioCacheSaver.class.getName()))
			Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		else if (name.equals(AudioCacheLoader.class.getName()))
			Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		else if (name.equals(AudioCacheUpdater.class.getName()))
			Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
		else
			throw new AssertionError("Unexpected service " + name);
		// Delivers the broadcasts the worker posted to the main looper.
		idle();
	}
	
	private Intent last(String action)
	{
		// Newest first, so a repeated action gives its latest broadcast; null when none matched.
		for (int i = broadcasts.size() - 1; i >= 0; i--)
		{
			if ((PREFIX + "broadcast." + action).equals(broadcasts.get(i).getAction()))
				return broadcasts.get(i);
		}
		return null;
	}
	
	private static void idle()
	{
		shadowOf(getMainLooper()).idle();
	}
	
	/**
	 * Waits for work on other threads (file deletes, the downloader's worker), delivering what
	 * they post to the main thread.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// At most 1000 tries 10 ms apart, about ten seconds plus the looper work, before failing.
		for (int i = 0; i < 1000; i++)
		{
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("Timed out");
	}
	
	private void send(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		requests.incrementAndGet();
		acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is exact, so the client gets the whole body in one response.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
	
	/**
	 * Sends half the body, then holds the rest until the test lets it go.
	 */
	private void sendSlowly(HttpExchange exchange) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		// Announces 140000 bytes but sends 70000 first, so the client sees a download that has not
		// ended.
		exchange.sendResponseHeaders(200, AUDIO.length * 2L);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(AUDIO);
			out.flush();
			slowStarted.countDown();
			// If the wait times out, the second half is sent anyway; a cancelled client makes that
			// write fail with the IOException caught below.
			slowRelease.await(10, TimeUnit.SECONDS);
			out.write(AUDIO);
		}
		catch (InterruptedException | IOException e)
		{
			// The client went away: that is the cancel.
		}
	}
}
