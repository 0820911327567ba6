package com.valtavel.telaouat;

/**
 * Implemented by the cache owner (AudioCacheService). AudioCacheMap reports every change of an
 * item through a CacheStatusListener, which the owner attaches to the map it uses.
 */
public interface CacheCallback
{
	
	interface CacheStatusListener
	{
		/**
		 * Called after an item's status, kept flag or value changed. filename is the item's key
		 * (its track URI) and status its status after the change; it is never null. It may be
		 * called on any thread that changed the map.
		 */
		void onStatusChanged(String filename, CacheItem.CacheStatus status);
	}
	
}
