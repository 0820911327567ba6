package com.valtavel.telaouat;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked cached
 * and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered map if there is one,
 * else the file's content, else a new map), and the file is written. Reports SAVED, CANCELLED
 * (the service was stopped first) or ERROR with every extra of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT among them). It is started with startForegroundService, so it shows a
 * notification while it works.
 */
public class AudioCacheUpdater extends IntentService
{
	
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.valtavel.telaouat.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.valtavel.telaouat.extra.KEY";
	private static final String EXTRA_PATH = "com.valtavel.telaouat.extra.PATH";
	
	private static final int NOTIFICATION_ID = 0x0CAC5E02;
	
	private volatile boolean stopped;
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
		setIntentRedelivery(false);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService: it must go foreground on arrival.
		AudioCacheSaver.startWorkForeground(this, NOTIFICATION_ID, android.R.drawable.stat_sys_download_done);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		if (filename == null || filename.length() == 0
				|| key == null || key.length() == 0
				|| path == null || path.length() == 0)
		{
			broadcast("com.valtavel.telaouat.AudioCacheUpdater.broadcast.ERROR", intent);
			return;
		}
		
		try
		{
			File file = getFileStreamPath(filename);
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null)
			{
				if (file.isFile())
					cacheMap = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
				else
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			
			if (stopped)
			{
				broadcast("com.valtavel.telaouat.AudioCacheUpdater.broadcast.CANCELLED", intent);
				return;
			}
			
			cacheMap.setPath(key, path);
			cacheMap.setCached(key, true);
			cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cacheMap.write(file);
			broadcast("com.valtavel.telaouat.AudioCacheUpdater.broadcast.SAVED", intent);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException: the name holds a path separator.
			broadcast("com.valtavel.telaouat.AudioCacheUpdater.broadcast.ERROR", intent);
		}
	}
	
	@Override
	public void onDestroy()
	{
		stopped = true;
		stopForeground(true);
		super.onDestroy();
	}
	
	private void broadcast(String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Bundle extras = request.getExtras();
		if (extras != null)
			intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
}
