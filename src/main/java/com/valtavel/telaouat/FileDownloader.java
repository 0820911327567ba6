package com.valtavel.telaouat;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry every extra of the
 * request, so the receiver can tell which download and which cache file they belong to.
 *
 * The CANCEL action cancels every download of its FROM_URI requested at or before its TIMESTAMP,
 * whether it is running or still queued.
 */
public class FileDownloader extends IntentService
{
	
	///////////////////////////////////////////////////////////////////////////
	//  Fields
	///////////////////////////////////////////////////////////////////////////
	
	private static final String ACTION_CANCEL = "com.valtavel.telaouat.FileDownloader.action.CANCEL";
	
	private static final String BROADCAST_DOWNLOADING = "com.valtavel.telaouat.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.valtavel.telaouat.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "com.valtavel.telaouat.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.valtavel.telaouat.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.valtavel.telaouat.FileDownloader.broadcast.ERROR";
	
	private static final String EXTRA_FROM_URI = "com.valtavel.telaouat.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.valtavel.telaouat.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.valtavel.telaouat.extra.ACCEPT_HEADER";
	private static final String EXTRA_OVERWRITE = "com.valtavel.telaouat.extra.OVERWRITE";
	private static final String EXTRA_TIMESTAMP = "com.valtavel.telaouat.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.valtavel.telaouat.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.valtavel.telaouat.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.valtavel.telaouat.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.valtavel.telaouat.extra.ERROR_MESSAGE";
	
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;
	private static final long PROGRESS_INTERVAL_MS = 500;
	
	/**
	 * URI to the latest TIMESTAMP of a CANCEL for it. Written on the main thread when the cancel
	 * arrives, read by the worker thread between reads.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	
	
	public FileDownloader()
	{
		super("FileDownloader");
		setIntentRedelivery(false);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Service Overrides
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * A cancel is recorded here, on arrival, because in the queue it would wait behind the very
	 * download it is meant to stop. It is then queued like any request, and handling it there
	 * forgets it again: every download requested before it has been handled by then.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null && fromUri.length() > 0)
			{
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				synchronized (cancelTimes)
				{
					Long previous = cancelTimes.get(fromUri);
					if (previous == null || previous < timestamp)
						cancelTimes.put(fromUri, timestamp);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null)
			{
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				synchronized (cancelTimes)
				{
					Long recorded = cancelTimes.get(fromUri);
					// A later cancel for the same URI is still waiting in the queue; keep its time.
					if (recorded != null && recorded <= timestamp)
						cancelTimes.remove(fromUri);
				}
			}
		}
		else
		{
			download(intent);
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Download
	///////////////////////////////////////////////////////////////////////////
	
	private void download(Intent request)
	{
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
		{
			broadcastError(request, "Nothing to download: the source or the destination is missing");
			return;
		}
		
		long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
		if (isCancelled(fromUri, timestamp))
		{
			broadcast(BROADCAST_CANCELLED, request);
			return;
		}
		
		// Files only appear under their final name once complete, so an existing file is a whole
		// earlier download and is kept unless OVERWRITE is set.
		File outFile = new File(toPath);
		if (outFile.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false))
		{
			broadcast(BROADCAST_DOWNLOADED, request);
			return;
		}
		
		broadcast(BROADCAST_DOWNLOADING, request);
		
		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				broadcastError(request, "HTTP " + code + " for " + fromUri);
				return;
			}
			
			String contentType = connection.getContentType();
			if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
			{
				broadcastError(request, "Unacceptable content type " + contentType + " for " + fromUri);
				return;
			}
			
			long totalBytes = parseLength(connection.getHeaderField("Content-Length"));
			
			File dir = outFile.getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			{
				broadcastError(request, "Unable to create " + dir.getPath());
				return;
			}
			
			long progressBytes = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try
			{
				byte[] buffer = new byte[16384];
				long lastProgressTime = SystemClock.elapsedRealtime();
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					if (isCancelled(fromUri, timestamp))
					{
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					
					long now = SystemClock.elapsedRealtime();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MS)
					{
						lastProgressTime = now;
						broadcastProgress(request, progressBytes, totalBytes);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			
			if (cancelled || isCancelled(fromUri, timestamp))
			{
				partFile.delete();
				broadcast(BROADCAST_CANCELLED, request);
				return;
			}
			
			broadcastProgress(request, progressBytes, totalBytes > 0 ? totalBytes : progressBytes);
			
			if (outFile.exists() && !outFile.delete())
				throw new IOException("Unable to replace " + toPath);
			if (!partFile.renameTo(outFile))
				throw new IOException("Unable to move the download to " + toPath);
			
			broadcast(BROADCAST_DOWNLOADED, request);
		}
		catch (IOException | RuntimeException e)
		{
			partFile.delete();
			if (isCancelled(fromUri, timestamp))
				broadcast(BROADCAST_CANCELLED, request);
			else
				broadcastError(request, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
	
	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(fromUri);
		return (cancelTime != null && cancelTime >= timestamp);
	}
	
	/**
	 * Compares the type without its parameters, ignoring case. A missing content type is accepted.
	 */
	private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableTypes)
	{
		if (contentType == null || unacceptableTypes == null)
			return false;
		
		String type = contentType.split(";")[0].trim();
		for (String unacceptable : unacceptableTypes)
		{
			if (type.equalsIgnoreCase(unacceptable))
				return true;
		}
		return false;
	}
	
	private static long parseLength(String value)
	{
		if (value != null)
		{
			try
			{
				return Long.parseLong(value.trim());
			}
			catch (NumberFormatException e) { }
		}
		return 0L;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Broadcasts
	///////////////////////////////////////////////////////////////////////////
	
	private void broadcast(String action, Intent request)
	{
		broadcast(action, request, null);
	}
	
	private void broadcast(String action, Intent request, Bundle more)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Bundle extras = request.getExtras();
		if (extras != null)
			intent.putExtras(extras);
		if (more != null)
			intent.putExtras(more);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void broadcastProgress(Intent request, long progressBytes, long totalBytes)
	{
		Bundle more = new Bundle();
		more.putLong(EXTRA_PROGRESS_BYTES, progressBytes);
		more.putLong(EXTRA_TOTAL_BYTES, totalBytes);
		broadcast(BROADCAST_PROGRESS, request, more);
	}
	
	private void broadcastError(Intent request, String message)
	{
		Bundle more = new Bundle();
		more.putString(EXTRA_ERROR_MESSAGE, message);
		broadcast(BROADCAST_ERROR, request, more);
	}
	
}
