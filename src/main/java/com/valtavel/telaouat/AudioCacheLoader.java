package com.valtavel.telaouat;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory and registers the map under that
 * name (AudioCacheService.putCacheMap), replacing any map registered there. Reports LOADED,
 * FILE_NOT_FOUND, CANCELLED (the service was stopped before the map was registered) or ERROR,
 * each carrying FILENAME and MERGE_AND_DELETE, which tells the service what to do with the map.
 */
public class AudioCacheLoader extends IntentService
{
	
	private static final String EXTRA_FILENAME = "com.valtavel.telaouat.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.valtavel.telaouat.extra.MERGE_AND_DELETE";
	
	private volatile boolean stopped;
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
		setIntentRedelivery(false);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		if (filename == null || filename.length() == 0)
		{
			AudioCacheSaver.broadcast(this, "com.valtavel.telaouat.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
			return;
		}
		
		try
		{
			File file = getFileStreamPath(filename);
			if (!file.isFile())
			{
				AudioCacheSaver.broadcast(this, "com.valtavel.telaouat.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
				return;
			}
			
			AudioCacheMap cacheMap = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
			if (stopped)
			{
				AudioCacheSaver.broadcast(this, "com.valtavel.telaouat.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
				return;
			}
			
			AudioCacheService.putCacheMap(filename, cacheMap);
			AudioCacheSaver.broadcast(this, "com.valtavel.telaouat.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException: the name holds a path separator.
			AudioCacheSaver.broadcast(this, "com.valtavel.telaouat.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
		}
	}
	
	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}
	
}
