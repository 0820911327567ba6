package com.valtavel.telaouat;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A bounded map of CacheItems keyed by track URI, kept in least-recently-used order. Past its size
 * the least recently used item is dropped and its file deleted; the outcome goes to deleteListener.
 * Every change of an item is reported to statusListener. All access is synchronized, so the
 * service and background tasks may share one map. The map is stored as JSON (see write / read).
 */
public class AudioCacheMap
{
	
	public interface DeleteListener
	{
		/**
		 * Called on the main thread once an evicted item's file has been deleted (success true)
		 * or could not be deleted (success false).
		 */
		void onDeleted(String fromUri, String path, boolean success);
	}
	
	/**
	 * A map of size zero: it stores nothing, so the one instance can be shared.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Fields
	///////////////////////////////////////////////////////////////////////////
	
	volatile CacheCallback.CacheStatusListener statusListener;
	volatile DeleteListener deleteListener;
	
	private final int size;
	
	private final LinkedHashMap<String, CacheItem> items;
	
	private static volatile Context appContext;
	
	/**
	 * Writers of any cache file take this lock, so two services writing the same file cannot
	 * interleave.
	 */
	private static final Object FILE_LOCK = new Object();
	
	private static final String DIRECTORY_NAME = "audio_cache";
	private static final int FORMAT_VERSION = 1;
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Construction
	///////////////////////////////////////////////////////////////////////////
	
	public AudioCacheMap(int size, DeleteListener deleteListener)
	{
		this.size = Math.max(0, size);
		this.deleteListener = deleteListener;
		// Access order: every lookup or change moves an item to the most recent end.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() > AudioCacheMap.this.size)
				{
					deleteFile(eldest.getKey(), eldest.getValue().path);
					return true;
				}
				return false;
			}
		};
	}
	
	/**
	 * Only the application context is kept. AudioCacheService sets it when it is created; it
	 * decides where getDirectory puts the files.
	 */
	static void setContext(Context context)
	{
		if (context != null)
			appContext = context.getApplicationContext();
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Items
	///////////////////////////////////////////////////////////////////////////
	
	public final synchronized boolean contains(String fromUri)
	{
		return fromUri != null && items.containsKey(fromUri);
	}
	
	/**
	 * A copy of the item, or an empty item when the URI is not in the map.
	 */
	public final synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
		return (item != null) ? item.copy() : CacheItem.empty();
	}
	
	public final synchronized CacheItem.CacheStatus getStatus(String fromUri)
	{
		CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
		return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
	}
	
	/**
	 * Adds the item when the URI is new; setting NONE on a URI not in the map changes nothing.
	 */
	public final void setStatus(String fromUri, CacheItem.CacheStatus status)
	{
		if (status == null)
			return;
		
		boolean changed = false;
		synchronized (this)
		{
			CacheItem item = getOrCreate(fromUri, status != CacheItem.CacheStatus.NONE);
			if (item != null && item.status != status)
			{
				item.status = status;
				changed = true;
			}
		}
		if (changed)
			notifyChanged(fromUri, status);
	}
	
	public final synchronized boolean isCached(String fromUri)
	{
		CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
		return (item != null && item.kept);
	}
	
	/**
	 * Sets the kept flag. Marking a URI not in the map as not cached changes nothing.
	 */
	public final void setCached(String fromUri, boolean cached)
	{
		boolean changed = false;
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		synchronized (this)
		{
			CacheItem item = getOrCreate(fromUri, cached);
			if (item != null && item.kept != cached)
			{
				item.kept = cached;
				status = item.status;
				changed = true;
			}
		}
		if (changed)
			notifyChanged(fromUri, status);
	}
	
	/**
	 * The item's path, or an empty string when it has none.
	 */
	public final synchronized String getPath(String fromUri)
	{
		CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
		return (item != null) ? item.path : "";
	}
	
	/**
	 * Sets the path (and the file name taken from it), adding the item when the URI is new. The
	 * status change that goes with a new path is reported by setStatus, so nothing is reported
	 * here.
	 */
	public final synchronized void setPath(String fromUri, String path)
	{
		CacheItem item = getOrCreate(fromUri, true);
		if (item != null)
			item.setPath(path);
	}
	
	public final synchronized String getFileName(String fromUri)
	{
		CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
		return (item != null) ? item.fileName : "";
	}
	
	/**
	 * Setting 0 on a URI not in the map changes nothing.
	 */
	public final void setValue(String fromUri, int value)
	{
		boolean changed = false;
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		synchronized (this)
		{
			CacheItem item = getOrCreate(fromUri, value != 0);
			if (item != null && item.value != value)
			{
				item.value = value;
				status = item.status;
				changed = true;
			}
		}
		if (changed)
			notifyChanged(fromUri, status);
	}
	
	public final void setValueAndStatus(String fromUri, int value, CacheItem.CacheStatus status)
	{
		if (status == null)
			return;
		
		boolean changed = false;
		synchronized (this)
		{
			CacheItem item = getOrCreate(fromUri, value != 0 || status != CacheItem.CacheStatus.NONE);
			if (item != null && (item.value != value || item.status != status))
			{
				item.value = value;
				item.status = status;
				changed = true;
			}
		}
		if (changed)
			notifyChanged(fromUri, status);
	}
	
	/**
	 * Takes in the other map's items. A URI only the other map has is added. For a URI both have,
	 * the other map's item replaces this one when it is kept and this one is not, or when both
	 * agree on kept and the other's status is not NONE: the other map is the one in use, so its
	 * state is the newer, though it keeps this item's path when it has none. The size limit
	 * applies as items are added. Nothing is reported.
	 */
	public final void merge(AudioCacheMap other)
	{
		if (other == null || other == this)
			return;
		
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				CacheItem theirs = entry.getValue();
				CacheItem mine = items.get(entry.getKey());
				if (mine == null
						|| (theirs.kept && !mine.kept)
						|| (theirs.kept == mine.kept && theirs.status != CacheItem.CacheStatus.NONE))
				{
					// A path is never lost to an item that has none.
					if (mine != null && theirs.path.length() == 0)
						theirs.setPath(mine.path);
					if (size > 0)
						items.put(entry.getKey(), theirs);
				}
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Files
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * The directory the cached files go in: "audio_cache" in the app's external files directory
	 * when external storage is mounted, otherwise in its internal files directory. Before a
	 * context is set, the same folder under the external storage root's Android/data is named.
	 */
	public final String getDirectory()
	{
		Context context = appContext;
		File dir = null;
		if (context != null)
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				dir = context.getExternalFilesDir(DIRECTORY_NAME);
			if (dir == null)
				dir = new File(context.getFilesDir(), DIRECTORY_NAME);
		}
		else
		{
			dir = new File(Environment.getExternalStorageDirectory(),
							"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/" + DIRECTORY_NAME);
		}
		return dir.getAbsolutePath();
	}
	
	/**
	 * The path a URI's file is downloaded to: in getDirectory, named after the URI's last path
	 * segment (characters other than letters, digits, '.', '-' and '_' replaced by '_'), prefixed
	 * with the URI's hash so that equal names from different URIs do not collide. For example
	 * "http://host/a/My Song.mp3" gives ".../audio_cache/1a2b3c4d_My_Song.mp3".
	 */
	public final String makePath(String fromUri)
	{
		String name = null;
		if (fromUri != null)
		{
			Uri uri = Uri.parse(fromUri);
			name = uri.getLastPathSegment();
		}
		if (name != null)
			name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name == null || name.length() == 0 || name.matches("\\.+"))
			name = "audio";
		if (name.length() > 100)
			name = name.substring(name.length() - 100);
		
		String hash = String.format(Locale.US, "%08x", (fromUri != null) ? fromUri.hashCode() : 0);
		return new File(getDirectory(), hash + "_" + name).getAbsolutePath();
	}
	
	/**
	 * Writes the map as JSON into a temporary file next to file, then renames it over file, so a
	 * reader sees either the old or the new content.
	 */
	final void write(File file) throws IOException
	{
		// The content is taken inside the lock too: a change made before another writer's file
		// is complete is then always in the file written last.
		synchronized (FILE_LOCK)
		{
			String json;
			try
			{
				JSONArray array = new JSONArray();
				for (Map.Entry<String, CacheItem> entry : snapshot())
				{
					CacheItem item = entry.getValue();
					JSONObject object = new JSONObject();
					object.put("uri", entry.getKey());
					object.put("path", item.path);
					object.put("kept", item.kept);
					object.put("status", item.status.name());
					object.put("value", item.value);
					array.put(object);
				}
				JSONObject root = new JSONObject();
				root.put("version", FORMAT_VERSION);
				root.put("items", array);
				json = root.toString();
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			
			File tempFile = new File(file.getPath() + ".tmp");
			OutputStream out = new FileOutputStream(tempFile);
			try
			{
				out.write(json.getBytes(UTF_8));
				out.flush();
			}
			finally
			{
				out.close();
			}
			if (!tempFile.renameTo(file))
			{
				tempFile.delete();
				throw new IOException("Unable to replace " + file.getPath());
			}
		}
	}
	
	/**
	 * Reads a map written by write. Items follow the file's order, least recently used first. A
	 * download that was running when the file was written is read back as QUEUED, since it ended
	 * with the process that ran it. An unknown status reads as NONE.
	 */
	static AudioCacheMap read(File file, int size) throws IOException
	{
		byte[] bytes;
		InputStream in = new FileInputStream(file);
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int count;
			while ((count = in.read(chunk)) != -1)
				buffer.write(chunk, 0, count);
			bytes = buffer.toByteArray();
		}
		finally
		{
			in.close();
		}
		
		AudioCacheMap map = new AudioCacheMap(size, null);
		try
		{
			JSONObject root = new JSONObject(new String(bytes, UTF_8));
			JSONArray array = root.getJSONArray("items");
			for (int i = 0; i < array.length(); ++i)
			{
				JSONObject object = array.getJSONObject(i);
				String uri = object.optString("uri", "");
				if (uri.length() == 0)
					continue;
				
				CacheItem item = new CacheItem();
				item.setPath(object.optString("path", ""));
				item.kept = object.optBoolean("kept", false);
				item.value = object.optInt("value", 0);
				try
				{
					item.status = CacheItem.CacheStatus.valueOf(object.optString("status", "NONE"));
				}
				catch (IllegalArgumentException e)
				{
					item.status = CacheItem.CacheStatus.NONE;
				}
				if (item.status == CacheItem.CacheStatus.DOWNLOADING)
					item.status = CacheItem.CacheStatus.QUEUED;
				
				synchronized (map)
				{
					if (map.size > 0)
						map.items.put(uri, item);
				}
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		return map;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Utility
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * The item for the URI; with create set, a new item is added when there is none. Null for a
	 * null or empty URI, and always for a map of size zero when the item would be new.
	 */
	private CacheItem getOrCreate(String fromUri, boolean create)
	{
		if (fromUri == null || fromUri.length() == 0)
			return null;
		
		CacheItem item = items.get(fromUri);
		if (item == null && create && size > 0)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}
	
	/**
	 * Copies of the items, least recently used first, without changing the order.
	 */
	private synchronized List<Map.Entry<String, CacheItem>> snapshot()
	{
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			entries.add(new AbstractMap.SimpleImmutableEntry<String, CacheItem>(
							entry.getKey(), entry.getValue().copy()));
		}
		return entries;
	}
	
	private void notifyChanged(String fromUri, CacheItem.CacheStatus status)
	{
		CacheCallback.CacheStatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(fromUri, status);
	}
	
	/**
	 * Deletes an evicted item's file in the background; a missing file or an empty path has
	 * nothing to delete and is not reported.
	 */
	private void deleteFile(final String fromUri, final String path)
	{
		if (path == null || path.length() == 0 || !new File(path).exists())
			return;
		
		FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onResult(boolean success)
			{
				DeleteListener listener = deleteListener;
				if (listener != null)
					listener.onDeleted(fromUri, path, success);
			}
		});
		deleteTask.execute(path);
	}
	
}
