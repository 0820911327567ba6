package com.valtavel.telaouat;

/**
 * One entry of an AudioCacheMap: where the track's file goes, whether it is kept in the cache,
 * its status and a value (the saved playback position). AudioCacheMap hands out copies, so
 * reading a CacheItem never races with the map changing it.
 */
public class CacheItem
{
	
	public enum CacheStatus
	{
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Fields
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * The last segment of path; empty while no path is set.
	 */
	public String fileName = "";
	
	/**
	 * The absolute path of the cached file; empty while none was chosen.
	 */
	public String path = "";
	
	/**
	 * True while the file is in the cache. AudioCacheMap's isCached and setCached read and write
	 * this flag.
	 */
	public boolean kept;
	
	public CacheStatus status = CacheStatus.NONE;
	
	public int value;
	
	
	///////////////////////////////////////////////////////////////////////////
	//  Functions
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * A new item with no path, not kept, status NONE and value 0. Each call returns a fresh item,
	 * so callers may change it freely.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
	
	final CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.path = path;
		item.kept = kept;
		item.status = status;
		item.value = value;
		return item;
	}
	
	/**
	 * Sets the path and derives fileName from it. A null path is stored as empty.
	 */
	final void setPath(String newPath)
	{
		path = (newPath != null) ? newPath : "";
		int i = path.lastIndexOf('/');
		if (i < 0)
			i = path.lastIndexOf('\\');
		fileName = (i >= 0) ? path.substring(i + 1) : path;
	}
	
}
