/*
 * Runs an Android service that keeps an in-memory map from remote audio URIs to locally cached
 * files, saves and loads that map as named cache files, and tracks the downloads that fill it.
 * Callers either send action intents to onStartCommand or bind and call the public methods.
 * download() hands each URI to a separate downloader service, and four local-broadcast receivers
 * turn the replies of the downloader, loader, saver and updater services into map updates and this
 * service's own AudioCache broadcasts. The shared state is the current map and its filename, the
 * filenames being loaded and saved, a set of pending download URIs and a counter that keeps the
 * progress notification in the foreground while downloads run. Maps are also registered in a
 * static table keyed by cache filename, which startSaver fills before a save and getCacheMap
 * reads.
 */
package com.valtavel.telaouat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallback
{

	///////////////////////////////////////////////////////////////////////////
	//  Fields
	///////////////////////////////////////////////////////////////////////////
    
	String currentFilename = "";
	
	/**
	 * Attached to each map this service makes current, so removals the map performs are reported
	 * as DELETED or as an ERROR carrying a localized message that names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		
		@Override
		public void onDeleted(String fromUri, String path, boolean success)
		{
			if (success)
				broadcastDeleted(fromUri, path);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
		}
	};
	
	/**
	 * Starts as an empty map of the default size. Later it is swapped for the map of the loaded or
	 * merged cache file, and it is set to null in onDestroy, which is why the public accessors all
	 * null-check it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
	
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Filename handed to the loader service. load() ignores a second request for the same name
	 * until a loader reply clears this back to "".
	 */
	private String loadingFilename;
	/**
	 * Filename handed to the saver service. startSaver skips a request for the same name until a
	 * saver reply clears this.
	 */
	private String savingFilename;
	/**
	 * A file to load once the running save ends. Each saver reply loads it, and load() and the
	 * LOADED handler clear it when they handle that name.
	 */
	private String pendingFilename = "";
	
	/**
	 * Compared with lastSaveTime by hasUnsavedChanges. Status changes, merges and loads stamp it.
	 * For example, a change at 5000 ms after a save at 4000 ms leaves the cache dirty.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the file being saved, so a cancelled or failed
	 * save leaves the cache dirty.
	 */
	private long lastSaveTime;
	
	/**
	 * Used to post progress updates under the same id as the foreground notification, so each
	 * update replaces that notification.
	 */
	private NotificationManager notificationManager;
	
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Static, so the registered maps outlive a single service instance. It is created lazily by
	 * putCacheMap. A ConcurrentHashMap takes no null values, which is why a null map removes its
	 * entry instead of being stored.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * URIs this service has queued or seen start downloading and not yet seen finish. The set is
	 * null when empty and reset to null after its last removal, so every reader checks for null
	 * first.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Number of startForeground calls not yet matched by a finished, cancelled or failed download.
	 * When a decrement reaches zero, the cache is saved and the notification removed. The value is
	 * clamped so it never stays below zero.
	 */
	private int foregroundCount;
	
	
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Broadcast receivers
	///////////////////////////////////////////////////////////////////////////
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the updater service's replies to the SET_DOWNLOADED requests that
		 * FileDownloaderReceiver sends for cache files other than the current one. SAVED fires
		 * autoplay, clears the pending entry and broadcasts DOWNLOADED. CANCELLED and ERROR only
		 * release the pending entry and its foreground slot.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.valtavel.telaouat.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.valtavel.telaouat.extra.KEY");
				// An empty or missing key is dropped, since it can match neither a pending URI nor
				// a cache entry.
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.valtavel.telaouat.extra.PATH");
					
					// Start the autoplay intent if the file has been downloaded
					boolean autoplay = intent.getBooleanExtra("com.valtavel.telaouat.extra.AUTOPLAY", false);
					// Autoplay runs before any bookkeeping. A PendingIntent that its owner already
					// cancelled throws CanceledException, which is swallowed so the rest of the
					// handling still runs.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.valtavel.telaouat.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) { }
						}
					}
					
					// Only a key in the pending set releases a foreground slot. A key that is not
					// pending still gets its DOWNLOADED broadcast, so listeners hear of it either
					// way.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						
						// Example: two queued downloads raise the count to 2. The first finish
						// lowers it to 1 and the notification stays. The second lowers it to 0, so
						// the current cache is saved and stopForeground(true) removes the
						// notification.
						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							// Save the current cache
							saveCurrent();
							// Done with download, remove the notification
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.valtavel.telaouat.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.valtavel.telaouat.extra.KEY");
				// No broadcast is sent for a cancelled update. Only a pending key changes any
				// state.
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					--foregroundCount;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						// Save the current cache
						saveCurrent();
						// Done with download, remove the notification
						stopForeground(true);
					}
				}
			}
			else if ("com.valtavel.telaouat.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.valtavel.telaouat.extra.KEY");
				// Mirrors the CANCELLED case. The updater's error is not forwarded to listeners;
				// it only ends the pending download.
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					--foregroundCount;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						// Save the current cache
						saveCurrent();
						// Done with download, remove the notification
						stopForeground(true);
					}
				}
			}
		}
	};
	

	/**
	 * Handles the loader service's replies in two modes. A normal load applies only when the
	 * loaded name is the current file. In merge-and-delete mode, the loaded file's map absorbs the
	 * current map, becomes current, and the source file is deleted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.valtavel.telaouat.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.valtavel.telaouat.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// Are we going to merge with the current file and delete the loaded file?
					boolean mergeAndDelete = intent.getBooleanExtra("com.valtavel.telaouat.extra.MERGE_AND_DELETE", false);
					// In merge mode the loaded file's map is looked up in the static table. If it
					// is absent, nothing is merged and no LOADED is sent.
					if (mergeAndDelete)
					{
						// Merge with the current cache
						boolean merged = false;
						// A file named like the current one is never merged, since that would
						// merge the live map into itself and then delete the live file.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							AudioCacheMap newCacheMap = getCacheMap(filename);
							if (newCacheMap != null)
							{
								// Now we have the cache map (either just loaded or previously loaded)
								// -- merge it with the current cache in memory
								if (newCacheMap != null)
								{
									newCacheMap.deleteListener = deleteListener;
									newCacheMap.statusListener = cacheListener;
									
									// The loaded map takes in the current map, not the reverse.
									// The loaded map is the object that survives as cacheMap.
									if (newCacheMap != cacheMap && cacheMap != null)
									{
										newCacheMap.merge(cacheMap);
									}
									
									cacheMap = newCacheMap;
									// The merged map is registered under the current filename, so
									// it replaces the current file's entry. The loaded file's own
									// entry is removed a few steps below.
									putCacheMap(currentFilename, cacheMap);
								}
								
								// Now delete the file
								File deleteFile = getFileStreamPath(filename);
								String deletePath = deleteFile.getAbsolutePath();
								if (deleteFile.exists())
								{
									// The delete result is ignored. The file is marked not found
									// and dropped from the table whether or not the delete
									// succeeds.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onResult(boolean success) { }
									});
									deleteTask.execute(deletePath);
								}
								
								// Mark it as not found
								markNotFound(AudioCacheService.this, filename);
								
								// Remove the file from the cache maps
								if (filename != null && filename.length() > 0 && cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}
								
								merged = true;
							}
						}
						
						// Stamping the change time makes hasUnsavedChanges true, so the next
						// saveCurrent writes the merged map to the current file.
						if (merged)
						{
							// Record the change and broadcast the load
							lastChangeTime = System.currentTimeMillis();
							// LOADED is broadcast under the merged file's name, not the current
							// file's.
							broadcastLoaded(filename);
						}
					}
					else
					{
						// Is the loaded file the "current" file?
						if (filename.equals(currentFilename))
						{
							// Load it
							setCurrentFile(filename, true);
							
							// Clear the current pending filename if this is the one
							if (filename.equals(pendingFilename))
								pendingFilename = "";
							
							// Record the change and broadcast the load
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							
							// Mark that we're done loading
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.valtavel.telaouat.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Is the cancelled file the loading file?
				String filename = intent.getStringExtra("com.valtavel.telaouat.extra.FILENAME");
				// A reply for a name other than the one being loaded is stale and ignored. The
				// loader's CANCELLED is re-broadcast as the service's own CANCELLED.
				if (filename != null && filename.equals(loadingFilename))
				{
					// Yes - mark it as cancelled
					broadcastCancelled(filename);
					
					// Mark it as done loading
					loadingFilename = "";
				}
			}
			else if ("com.valtavel.telaouat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// Is the file not found file the loading file?
				String filename = intent.getStringExtra("com.valtavel.telaouat.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.valtavel.telaouat.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is only recorded in preferences. loadingFilename
				// and listeners are left untouched.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				
				if (filename != null && filename.equals(loadingFilename))
				{
					// Yes - broadcast it as an error
					broadcastError();
					
					// Mark it as done loading
					loadingFilename = "";
				}
			}
			else if ("com.valtavel.telaouat.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Do not process if we are in merge and delete mode
				boolean mergeAndDelete = intent.getBooleanExtra("com.valtavel.telaouat.extra.MERGE_AND_DELETE", false);
				// Loader errors in merge mode are dropped entirely.
				if (mergeAndDelete)
				{
					return;
				}
				
				// Is the error file the loading file?
				String filename = intent.getStringExtra("com.valtavel.telaouat.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					// Yes - broadcast it as an error
					broadcastError();
					
					// Mark it as done loading
					loadingFilename = "";
				}
			}
		}
	};
	
	
	/**
	 * Handles the saver service's replies. Each outcome for the file being saved clears
	 * savingFilename and then starts any pending load, so a queued load never overlaps the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.valtavel.telaouat.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Is the saved file the saving file?
				String filename = intent.getStringExtra("com.valtavel.telaouat.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Yes - broadcast the save status
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					
					// Mark it as done saving
					savingFilename = "";
					
					// Load any pending file
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						// The pending name is cleared here as well as inside load(), because
						// load() leaves it set when that name is already loading.
						load(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.valtavel.telaouat.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Is the cancelled file the saving file?
				String filename = intent.getStringExtra("com.valtavel.telaouat.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Yes - broadcast it as cancelled
					broadcastCancelled(filename);
					
					// Mark it as done saving
					savingFilename = "";
					
					// Load any pending file
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						load(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.valtavel.telaouat.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Is the error file the saving file?
				String filename = intent.getStringExtra("com.valtavel.telaouat.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Yes - broadcast it as an error
					broadcastError();
					
					// Mark it as done saving
					savingFilename = "";
					
					// Load any pending file
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						load(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	};
	
	/**
	 * Handles the downloader service's replies. A reply counts as this service's when its
	 * AUDIO_CACHE_FILENAME is the current file or its URI is already in the current map. A
	 * finished download for another cache file is forwarded to the updater service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// download() stamps the currentFilename of its own time into the request. If the
			// current file has changed since, isCurrentFile is false for that reply.
			String audioCacheFilename = intent.getStringExtra(
					"com.valtavel.telaouat.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = audioCacheFilename != null
									&& audioCacheFilename.equals(currentFilename);
			
			// ---------------  Downloading  ----------------------------
			if ("com.valtavel.telaouat.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// A download seen starting is added to the pending set, but the foreground count
				// is raised only by download() itself.
				String fromUri = intent.getStringExtra("com.valtavel.telaouat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrentFile || cacheMap.contains(fromUri)))
				{
					String toPath = intent.getStringExtra("com.valtavel.telaouat.extra.TO_PATH");
	
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			
			// ---------------  Downloaded  ----------------------------
			if ("com.valtavel.telaouat.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.valtavel.telaouat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Setting the cached flag and then the status fires the status listener, which
					// stamps lastChangeTime and so marks the cache dirty.
					if (isCurrentFile || cacheMap.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.valtavel.telaouat.extra.TO_PATH");

						// Mark it cached
						cacheMap.setCached(fromUri, true);
						
						// Mark it downloaded
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						
						// Start the autoplay intent if the file has been downloaded
						boolean autoplay = intent.getBooleanExtra("com.valtavel.telaouat.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.valtavel.telaouat.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) { }
							}
						}
						
						// Was this a current or pending file?
						boolean clearForeground = isCurrentFile || isPending(fromUri);

						// Remove it from the pending list
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						// Send the broadcast
						broadcastDownloaded(fromUri, toPath);

						// Remove the foreground if necessary
						if (clearForeground)
						{
							--foregroundCount;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								// Save the current cache
								saveCurrent();
								// Done with download, remove the notification
								stopForeground(true);
							}
						}
					}
					
					// Update the saved cache file if it is not the current file
					if (!isCurrentFile)
					{
						String outPath = intent.getStringExtra("com.valtavel.telaouat.extra.TO_PATH");
						if (audioCacheFilename != null && audioCacheFilename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& outPath != null && outPath.length() > 0)
						{
							Intent updateIntent = new Intent("com.valtavel.telaouat.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.valtavel.telaouat.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updateIntent.putExtra("com.valtavel.telaouat.extra.KEY", fromUri);
							updateIntent.putExtra("com.valtavel.telaouat.extra.PATH", outPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}

			// ---------------  Progress  ----------------------------
			else if ("com.valtavel.telaouat.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.valtavel.telaouat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrentFile || cacheMap.contains(fromUri)))
				{
					long progressBytes = intent.getLongExtra("com.valtavel.telaouat.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.valtavel.telaouat.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra("com.valtavel.telaouat.extra.TO_PATH");
					// Keeps only the last path segment for the notification text.
					// "/data/cache/a.mp3" has its last '/' at index 11 and gives "a.mp3". A path
					// with only backslashes is split on the last '\\', and a path with no
					// separator is shown whole.
					String filename = "";
					if (toPath != null)
					{
						int i = toPath.lastIndexOf('/');
						if (i < 0)
							i = toPath.lastIndexOf('\\');
						if (i >= 0)
							filename = toPath.substring(i + 1);
						else
							filename = toPath;
					}
					// The shared builder is reused. The byte counts are cast to int, so sizes past
					// Integer.MAX_VALUE wrap in the progress bar.
					Notification notification = getNotificationBuilder()
													.setContentText(filename)
													.setProgress((int) totalBytes, (int) progressBytes, false)
													.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			
			// ---------------  Cancelled  ----------------------------
			else if ("com.valtavel.telaouat.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.valtavel.telaouat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrentFile || cacheMap.contains(fromUri)))
				{
					// Mark the item as cancelled
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					
					// Remove it from the pending list
					if (isCurrentFile || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
	
						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							// Save the current cache
							saveCurrent();
							// Done with download, remove the notification
							stopForeground(true);
						}
					}
				}
			}
			
			// ---------------  Error  ----------------------------
			else if ("com.valtavel.telaouat.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.valtavel.telaouat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrentFile || cacheMap.contains(fromUri)))
				{
					// Mark the item as error
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					
					String errMessage = intent.getStringExtra("com.valtavel.telaouat.extra.ERROR_MESSAGE");
					if (errMessage != null && errMessage.length() > 0)
						broadcastErrorMessage(errMessage);
					else
						broadcastError();
						
					// Remove it from the pending downloads
					if (isCurrentFile || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							// Save the current cache
							saveCurrent();
							// Done with download, remove the notification
							stopForeground(true);
						}
					}
				}
			}
		}
	};

	/**
	 * External listener that cacheListener forwards each status change to when it is non-null.
	 */
	private CacheCallback.CacheStatusListener listener;
	
	
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Utility
	///////////////////////////////////////////////////////////////////////////
	
	private void startForegroundNotification(Notification notification)
	{
		// Every increment here must be matched by one of the receivers' decrements. Reusing the
		// same notification id replaces the notification instead of adding a second one.
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Empty or null filenames are ignored. A null map removes the entry, since the
	 * ConcurrentHashMap cannot hold null values.
	 */
	public static void putCacheMap(String filename, AudioCacheMap newCacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			
			if (cacheMaps != null)
			{
				if (newCacheMap != null)
					cacheMaps.put(filename, newCacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}
	
	/**
	 * Reads the flag markNotFound writes. The filename must be non-null, since length() is called
	 * on it directly, and an empty name returns false.
	 */
	static boolean isMarkedNotFound(Context context, String filename)
	{
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
																	Context.MODE_PRIVATE);
			if (prefs != null)
				return prefs.getBoolean("notfound_" + filename, false);
		}
		return false;
	}
	
	/**
	 * The saver intent carries only the filename, so the map is registered in the static table
	 * under that name first. A second request for a name already being saved is skipped.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0
				&& cacheMap != null
				&& !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			intent.putExtra("com.valtavel.telaouat.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Returns null for an empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		return null;
	}
	
	/**
	 * apply() commits the flag to disk asynchronously. The in-memory preferences see it at once.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
																	Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Called when the last foreground download ends and from onDestroy. It does nothing when no
	 * change is newer than the last successful save.
	 */
	private void saveCurrent()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFilename, cacheMap);
		}
	}
	
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}
	

	/**
	 * Built once and reused. Callers set the content text on this shared builder, which is why
	 * download() resets the text to "" before building.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The channel with this id is created in onCreate on API 26 and above, before any
			// notification uses it.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
										.setContentTitle(getString(R.string.status_downloading))
										.setCategory(NotificationCompat.CATEGORY_SERVICE)
										.setSmallIcon(android.R.drawable.stat_sys_download)
										.setTicker("")
										.setOnlyAlertOnce(true)
										.setOngoing(true)
										.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	private final static String AUDIO_CACHE_CHANNEL_ID = "audio_cache";
	
	/**
	 * All AudioCache broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT. A
	 * receiver's filter must therefore list that category to match, as this service's own filters
	 * do.
	 */
	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavel.telaouat.extra.FROM_URI", fromUri);
		intent.putExtra("com.valtavel.telaouat.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent by download() instead of starting a request, when the cached file is still on disk.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavel.telaouat.extra.FROM_URI", fromUri);
		intent.putExtra("com.valtavel.telaouat.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavel.telaouat.extra.FROM_URI", fromUri);
		intent.putExtra("com.valtavel.telaouat.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavel.telaouat.extra.FROM_URI", fromUri);
		intent.putExtra("com.valtavel.telaouat.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends ERROR with an empty FILE extra. The one-argument broadcastErrorMessage puts its text
	 * in FILE instead, and the two-argument form puts the text in ERROR_MESSAGE and the URI in
	 * FILE, so receivers must check both extras.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavel.telaouat.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Used for both load and save cancellations and carries only the filename, so a receiver
	 * cannot tell from this broadcast which one was cancelled.
	 */
	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavel.telaouat.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastErrorMessage(String content)
	{
		// The message is sent in the file extra
		Intent intent = new Intent();
		intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavel.telaouat.extra.FILE", content);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastErrorMessage(String filename, String content)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavel.telaouat.extra.ERROR_MESSAGE", content);
		intent.putExtra("com.valtavel.telaouat.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavel.telaouat.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valtavel.telaouat.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	
	/**
	 * The ArraySet is created on first use. Adding a URI that is already pending changes nothing.
	 */
	private void addPending(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * When the table has a map for the name, the listeners are attached and the map optionally
	 * merges in the current map before becoming current. Otherwise a fresh empty map is registered
	 * under the name and a load is started; the loader's LOADED reply then calls back here for the
	 * same name. The currentFilename is set last, in both cases.
	 */
	final void setCurrentFile(String filename, boolean mergeExisting)
	{
		AudioCacheMap newCacheMap = getCacheMap(filename);
		if (newCacheMap == null)
		{
			// Create a new cache map and set it as the global map
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = cacheListener;
			putCacheMap(filename, cacheMap);
			// Load the cache map from disk
			load(filename);
		}
		else
		{
			// Set the callback listeners
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = cacheListener;
			
			// Merge the newly loaded cache with the existing one
			if (mergeExisting && cacheMap != null && newCacheMap != cacheMap)
				newCacheMap.merge(cacheMap);
			
			// Set the new cache as the global map
			cacheMap = newCacheMap;
		}
		
		// Set the current filename
		currentFilename = filename;
	}

	
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Service Overrides
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns a new ServiceBinder holding this service on each bind.
		ServiceBinder<AudioCacheService> binder = new ServiceBinder<AudioCacheService>(this);
		return binder;
	}

	
	/**
	 * The receivers are unregistered before anything else, so no late reply can touch the state
	 * being torn down. Because the saver receiver is already gone, the result of the final
	 * saveCurrent is not observed. Listeners are then detached and the map dropped; delete()'s
	 * callback keeps its own reference for that reason.
	 */
	@Override
	public void onDestroy()
	{
		// Unregister and delete the receivers
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null; 
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null; 
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Save the current cache
		saveCurrent();
		
		// Nullify the cache map and callbacks
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent's action. For SAVE_CACHE and LOAD_CACHE, a missing filename falls
	 * back to the current file; when both are empty, save and load do nothing because of their own
	 * empty checks. START_NOT_STICKY keeps the system from recreating the service after it is
	 * killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.valtavel.telaouat.AudioCache.action.START")) {
			// Start the service without downloading anything
		}
		else if (action.equals("com.valtavel.telaouat.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.valtavel.telaouat.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			
			boolean onlyIfChanged = intent.getBooleanExtra("com.valtavel.telaouat.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, a save is requested only when a change is newer than the last
			// successful save; otherwise it is requested unconditionally.
			if (!onlyIfChanged || hasUnsavedChanges())
				save(filename);
		}
		else if (action.equals("com.valtavel.telaouat.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.valtavel.telaouat.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			}
			load(filename);
		}
		else if (action.equals("com.valtavel.telaouat.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.valtavel.telaouat.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.valtavel.telaouat.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.valtavel.telaouat.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.valtavel.telaouat.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.valtavel.telaouat.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.valtavel.telaouat.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.valtavel.telaouat.extra.FROM_URI");
			delete(fromUri);
		}
		
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again after all clients
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * The broadcast manager is obtained before the receivers are registered, and the notification
	 * channel is created before any download can call startForeground. Each receiver is registered
	 * only once, and the loading and saving filenames are reset to "" when their receivers are
	 * registered.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The network check and the cache directory need the application context.
		ConnectivityCheck.setContext(this);
		AudioCacheMap.setContext(this);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID,
														getString(R.string.audio_manager_notification_channel),
														NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// A null map or AudioCacheMap.EMPTY is replaced with a fresh map of the default size
		// before the status listener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
		cacheMap.statusListener = cacheListener;
		
		// Register the receivers
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valtavel.telaouat.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valtavel.telaouat.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valtavel.telaouat.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valtavel.telaouat.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valtavel.telaouat.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valtavel.telaouat.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valtavel.telaouat.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valtavel.telaouat.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valtavel.telaouat.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valtavel.telaouat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.valtavel.telaouat.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valtavel.telaouat.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valtavel.telaouat.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.valtavel.telaouat.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.valtavel.telaouat.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	
	/**
	 * Each status change the map reports stamps lastChangeTime, which marks the cache dirty. It
	 * then broadcasts STATUS_CHANGE with the status name and the key in the FILE extra, and
	 * finally forwards the change to the external listener.
	 */
	private CacheCallback.CacheStatusListener cacheListener = new CacheCallback.CacheStatusListener()
	{
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheStatus status)
		{
			// Set the last change time
			lastChangeTime = System.currentTimeMillis();

			// Broadcast the status change
			Intent intent = new Intent();
			intent.setAction("com.valtavel.telaouat.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.valtavel.telaouat.extra.STATUS", status.name());
			intent.putExtra("com.valtavel.telaouat.extra.FILE", filename);
			
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(filename, status);
		}
	};
	
	
	///////////////////////////////////////////////////////////////////////////
    //  Service Functions
    ///////////////////////////////////////////////////////////////////////////

	static int getDefaultCacheSize()
	{
		// Every AudioCacheMap this service creates gets this size.
		return 1024;
	}
	
	/**
	 * Saves the live map under the given name, even when that name is not the current file. That
	 * name's table entry then points at the live map.
	 */
	final void save(String filename)
	{
		startSaver(filename, cacheMap);
	}
	
	/**
	 * A request for the name already loading is skipped. The loader is started with startService,
	 * not as a foreground service. The loaded result arrives through AudioCacheLoaderReceiver.
	 */
	final void load(String filename)
	{
		if (filename != null && filename.length() > 0
				&& !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.valtavel.telaouat.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			
			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}
	
	/**
	 * Null-safe for both the set and the URI.
	 */
	final boolean isPending(String fromUri)
	{
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}
	
	
	public final boolean delete(String fromUri)
	{
		// A cached item returns true even when its path is empty and nothing is changed.
		if (cacheMap != null
				&& fromUri != null
				&& fromUri.length() > 0)
		{
			// URIs that are unknown or not cached return false and change nothing.
			if (cacheMap.isCached(fromUri))
			{
				String path = cacheMap.getPath(fromUri);
				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						// Deletion is asynchronous. The map is updated and DELETED is broadcast
						// only after a successful delete; the map is held here, as onDestroy
						// nulls the field.
						final AudioCacheMap map = cacheMap;
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onResult(boolean success)
							{
								if (success)
								{
									map.setCached(fromUri, false);
									map.setStatus(fromUri, CacheItem.CacheStatus.READY);
									broadcastDeleted(fromUri, path);
								}
								else
								{
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleteTask.execute(path);
					}
					else
					{
						cacheMap.setCached(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true without a new request when the URI is already pending, or when a cached copy
	 * still exists and overwrite is false; in the second case it also sets READY and broadcasts
	 * ALREADY_IN_CACHE. Otherwise, when the device is connected, the download is queued with the
	 * FileDownloader service and tracked as pending.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(fromUri))
			return true;
	
		boolean queued = false;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// With overwrite set, the cache check is skipped and the file is fetched again to a
			// freshly made path.
			if (!overwrite)
			{
				// Check whether the file is already cached
				if (cacheMap.isCached(fromUri))
				{
					// Verify that the file exists
					String toPath = cacheMap.getPath(fromUri);
					// If the cached entry's file has vanished, control falls through and the URI
					// is downloaded again.
					File outFile = new File(toPath);
					if (outFile.exists())
					{
						// Mark the file as ready
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
						// Broadcast that it is already in the cache
						broadcastAlreadyInCache(fromUri, toPath);
						return true;
					}
				}
			}
	
			// Verify that the device has connectivity
			if (ConnectivityCheck.isConnected())
			{
				// Put the notification in the foreground. Only a queued download raises
				// foregroundCount; its finish, cancel or failure takes it back down.
				Notification notification = getNotificationBuilder().setContentText("").build();
				startForegroundNotification(notification);

				// Mark the file as queued and ready to be downloaded
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

				// Verify that the directories exist
				File dir = new File(cacheMap.getDirectory());
				// The result of mkdirs is ignored; it also returns false when the directory
				// already exists.
				dir.mkdirs();

				// Set the output file path
				String toPath = cacheMap.makePath(fromUri);
				// The path is stored in the map first, and the request then reads it back from the
				// map.
				cacheMap.setPath(fromUri, toPath);

				// Create the intent
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.valtavel.telaouat.extra.FROM_URI", fromUri);
				intent.putExtra("com.valtavel.telaouat.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.valtavel.telaouat.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.valtavel.telaouat.extra.AUTOPLAY", autoplay);
				// Stamps the current file so FileDownloaderReceiver can tell whether the reply
				// belongs to the file that is current when it arrives.
				intent.putExtra("com.valtavel.telaouat.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.valtavel.telaouat.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.valtavel.telaouat.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.valtavel.telaouat.extra.OVERWRITE", overwrite);
				// A response of type text/html is listed as unacceptable to the downloader.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.valtavel.telaouat.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				
				// Start the intent
				startService(intent);

				// Add the URI to the pending downloads
				addPending(fromUri);

				queued = true;
			}
		}
		
		// Returns false when offline or the URI is empty, without raising foregroundCount.
		return queued;
	}
	
	
	public final boolean downloadItem(String fromUri)
	{
		// Plain download: keeps an existing cached copy and sends no autoplay.
		return download(fromUri, false, false, null);
	}
	
	/**
	 * Each of the accessors below falls back to false, an empty value or no action once onDestroy
	 * has nulled the map.
	 */
	public final boolean hasItem(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.contains(fromUri);
		return false;
	}
	
	public final boolean isCached(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.isCached(fromUri);
		return false;
	}
	
	public final CacheItem getItem(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getItem(fromUri);
		// After onDestroy this returns CacheItem.empty(), not null.
		return CacheItem.empty();
	}
	
	
	public final String getItemPath(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getPath(fromUri);
		return "";
	}
	
	public final String getItemFileName(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getFileName(fromUri);
		return "";
	}
	
	public final void setItemValue(String fromUri, int value)
	{
		if (cacheMap != null)
			cacheMap.setValue(fromUri, value);
	}
	
	public final void setItemKept(String fromUri, boolean keep)
	{
		// Sets only the map's cached flag. No file is fetched or deleted here.
		if (cacheMap != null)
			cacheMap.setCached(fromUri, keep);
	}

	public final void setItemStatusAndValue(String fromUri, int value, CacheItem.CacheStatus status)
	{
		// Sets value and status in one call on the map.
		if (cacheMap != null)
			cacheMap.setValueAndStatus(fromUri, value, status);
	}
	
	public final void setItemStatus(String fromUri, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(fromUri, status);
	}
	
	public final String getCacheDirectory()
	{
		// The directory download() creates before writing a file, or "" once the map is gone.
		if (cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}
	
}
