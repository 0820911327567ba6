/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and rejects results older than a given age. An expand builds a new
 * playlist from four string-array resources plus the metadata of the loaded one, and a save writes
 * the held playlist through a loader that wraps it. The current playlist lives in a static field,
 * so expand and save depend on an earlier load or expand. Every status change is persisted to
 * private SharedPreferences for the static query helpers, and cancel requests act from
 * onStartCommand on the main thread.
 */
package com.valtavel.telaouat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626915_PlaylistManager extends IntentService {
	/**
	 * Used only when a load intent carries no max-age extra; an explicit 0 turns the age check
	 * off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; 	// 24 hours
	public static final String ACTION_PREFIX = "com.valtavel.telaouat.Audio626915.PlaylistManager.";
	private static final String PREFS_NAME = "com.valtavel.telaouat.Audio626915.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_PREFIX = "com.valtavel.telaouat.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * These volatile fields are written on the worker thread and read or changed from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Static, so the playlist outlives a service instance; a successful load or expand replaces
	 * it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio626915_PlaylistManager() {
		super("Audio626915_PlaylistManager");
	}
	
	/**
	 * Max age 0 means a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio626915_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The start time is taken before loading, so age is measured against when the
				// request began.
				long start = System.currentTimeMillis();
				loadTask.load(this, filename);  
				if (!loadTask.isCancelled() && loadTask.state != Playlist.PlaylistLoader.LoadState.FAILED) {
					// A negative age, from a timestamp later than the start, also counts as stale.
					// Example: maxAge of 24 h and a file stamped 30 h earlier give STALE and a
					// null result.
					long age = start - loadTask.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh load builds a Playlist and hands it to AudioService. A
						// cancelled or failed load returns null and leaves the status unchanged
						// here.
						result = new Playlist(loadTask, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, before any file access.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving reuses loadTask, and onDestroy leaves it running while status is SAVING.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask != null) {
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the in-memory status and persists it, so readStatus and the is* helpers, which only
	 * read the preferences, see the change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The current status travels with the error so receivers can tell cancelled, load, expand
		// and save failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, so isBusy is true throughout an expand.
		return (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusy(ContextWrapper context) {
		return isLoading(context) || isSaving(context);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Signal cancel for loader
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) {
				if (loadTask.state == Playlist.PlaylistLoader.LoadState.PENDING
						|| loadTask.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.state == Playlist.PlaylistExpander.ExpandState.PENDING
					|| expandTask.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to 24 hours, while an explicit 0 disables the age
				// check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and overrides any result, so a
					// cancelled load never replaces loadedPlaylist.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {  
						// Cancelled!
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist covers stale, not-found, I/O-error and failed loads; the
						// NOT_LOADED broadcast carries whichever status was last set.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist; // Store in static field
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				} else {
					// Not cancelled, filename could not be retrieved
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so this request keeps working on one playlist even if
				// the static field changes later.
				final Playlist loaded = loadedPlaylist;
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = loaded.id;
					// Each of the four ids must name a string array; a missing extra gives 0, and
					// Resources.getStringArray throws NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the follow-up save off; a null one still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					if (cancelled) {
						// Cancelled already before expanding started: reported once here, and
						// the result checks below are skipped.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					} else {
						if (loaded == null) {
							playlist = null;
						} else {
							final Resources r = getResources();
							if (r == null) {
								playlist = null;
							} else {
								expandTask = new Playlist.PlaylistExpander(loaded.id, loaded.name);
								if (expandTask == null) {
									playlist = null;
								} else {
									final String[] urls = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									// The new playlist keeps the loaded one's version, appVersion,
									// locale and options; only its tracks come from the resource
									// arrays.
									expandTask.version = loaded.version;
									expandTask.appVersion = loaded.appVersion;
									expandTask.locale = loaded.locale;
									expandTask.options = loaded.options;
									final Playlist.PlaylistExpander task = expandTask.expand(urls, titles, descriptions, trackTypes);
									playlist = task.getResult();
								}
							}
						}
					}
					
					// A cancel that arrives while the expander runs is caught here and overrides
					// any result.
					if ((expandTask != null) && expandTask.isCancelled()) {
						// Cancelled!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService hears of the expanded playlist before it replaces the
							// static field, so a later save writes the expanded version.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								Audio626915_PlaylistManager.loadedPlaylist = playlist; // Store in static field
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
							// The save runs inline on the same worker thread, so its status and
							// its saved or error broadcast come after the EXPANDED broadcast.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand stored; if there is none, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist; // Get a reference from static field
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing explicitly. Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach tasks while the
	 * worker is still busy with an earlier request; stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) { // always cancel on this action
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expandTask != null) { // always cancel on this action
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed to IntentService and queued;
		// onHandleIntent does nothing for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

}
