package com.valtavel.telaouat;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) into the file of
 * that name in the app's files directory. Reports SAVED, CANCELLED (the service was stopped
 * before the write) or ERROR, each carrying FILENAME and MERGE_AND_DELETE. It is started with
 * startForegroundService, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService
{
	
	private static final String EXTRA_FILENAME = "com.valtavel.telaouat.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.valtavel.telaouat.extra.MERGE_AND_DELETE";
	
	/**
	 * The channel AudioCacheService posts its download notification on.
	 */
	private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";
	private static final int NOTIFICATION_ID = 0x0CAC5E01;
	
	/**
	 * Set when the service is destroyed; work still running on the worker thread then stops.
	 */
	private volatile boolean stopped;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
		setIntentRedelivery(false);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Service Overrides
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Android 8+ stops a service started with startForegroundService that does not go
		// foreground within a few seconds, so this happens on arrival, not in the queue.
		startWorkForeground(this, NOTIFICATION_ID, android.R.drawable.ic_menu_save);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		if (cacheMap == null)
		{
			// No name, or nothing registered under it: there is nothing to write.
			broadcast(this, "com.valtavel.telaouat.AudioCacheSaver.broadcast.ERROR", filename, mergeAndDelete);
			return;
		}
		if (stopped)
		{
			broadcast(this, "com.valtavel.telaouat.AudioCacheSaver.broadcast.CANCELLED", filename, mergeAndDelete);
			return;
		}
		
		try
		{
			cacheMap.write(getFileStreamPath(filename));
			broadcast(this, "com.valtavel.telaouat.AudioCacheSaver.broadcast.SAVED", filename, mergeAndDelete);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException: the name holds a path separator.
			broadcast(this, "com.valtavel.telaouat.AudioCacheSaver.broadcast.ERROR", filename, mergeAndDelete);
		}
	}
	
	@Override
	public void onDestroy()
	{
		stopped = true;
		stopForeground(true);
		super.onDestroy();
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Utility
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Sends a cache file worker's local broadcast, echoing its FILENAME and MERGE_AND_DELETE.
	 */
	static void broadcast(Context context, String action, String filename, boolean mergeAndDelete)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Puts a cache worker in the foreground with a quiet notification on the audio cache channel,
	 * creating the channel on API 26+ if AudioCacheService has not yet.
	 */
	static void startWorkForeground(Service service, int notificationId, int icon)
	{
		String title = service.getString(R.string.audio_manager_notification_channel);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null && manager.getNotificationChannel(AUDIO_CACHE_CHANNEL_ID) == null)
			{
				NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID, title,
																	NotificationManager.IMPORTANCE_LOW);
				channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				channel.setShowBadge(false);
				channel.enableLights(false);
				channel.enableVibration(false);
				manager.createNotificationChannel(channel);
			}
		}
		
		Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
											.setContentTitle(title)
											.setCategory(NotificationCompat.CATEGORY_SERVICE)
											.setSmallIcon(icon)
											.setOnlyAlertOnce(true)
											.setOngoing(true)
											.setShowWhen(false)
											.build();
		service.startForeground(notificationId, notification);
	}
	
}
