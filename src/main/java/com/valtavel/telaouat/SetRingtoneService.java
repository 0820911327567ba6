/*
 * Turns an intent into a new default ringtone, notification or alarm sound, then broadcasts the
 * outcome. onHandleIntent reads the extras and hands them to setSound, which rejects unusable
 * items and types, opens the track through openTrack and builds the MediaStore values from
 * fileName and mimeType. The bytes then go through writeThroughMediaStore on Android 10 and later,
 * or through copyToPublicDirectory before it. Both look up an earlier entry with findSound so that
 * a repeated request reuses it rather than adding another. Only a non-null URI from setSound makes
 * the outcome RINGTONE_SET; any null or caught exception makes it ERROR.
 */
package com.valtavel.telaouat;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track (a packaged asset, a local file or content URI, or the downloaded copy of a
 * remote file) into the shared Ringtones, Notifications or Alarms folder as a MediaStore audio
 * entry and makes it the default sound of the requested type. Ends with a local broadcast of
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    // The activity's cache file, whose map knows where remote tracks were downloaded to.
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    public SetRingtoneService() {
        // The name given to the superclass becomes the name of the worker thread on which
        // onHandleIntent runs, one intent at a time.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no track, so nothing is set and no broadcast is sent either.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.valtavel.telaouat.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.valtavel.telaouat.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra the request is treated as a ringtone.
        int type = intent.getIntExtra("com.valtavel.telaouat.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // Stays null on every failure path, which is what selects the ERROR broadcast below.
        Uri soundUri = null;
        try {
            soundUri = setSound(item, folder, type);
        } catch (IOException e) {
            // Covers a failure to open, read or write the track; the broadcast below still goes
            // out.
            Log.w(TAG, "Could not copy the track: " + e);
        } catch (RuntimeException e) {
            // e.g. a SecurityException without the write-settings grant
            Log.w(TAG, "Could not set the sound: " + e);
        }

        String action = soundUri != null ?
                "com.valtavel.telaouat.SetRingtoneService.RINGTONE_SET" :
                "com.valtavel.telaouat.SetRingtoneService.ERROR";
        // The broadcast is local, so only receivers in this process registered with
        // LocalBroadcastManager hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * The MediaStore URI of the new default sound, or null when the track cannot be used.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // A live track has no fixed file to copy, so it fails just like a missing URI.
        if (item == null || item.uri == null || item.uri.length() == 0 || item.trackType.isLive()) {
            return null;
        }
        String directoryName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryName = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                break;
            // Any other type, including combined values, gives null and so an ERROR broadcast.
            default:
                return null;
        }

        InputStream in = openTrack(item, folder);
        // Null here means a remote track with no downloaded copy; open errors throw instead.
        if (in == null) {
            return null;
        }
        Uri soundUri;
        // The finally block closes the input even when writing or the MediaStore call fails.
        try {
            String name = fileName(item);
            // An item with no title is listed under its file name, for example "song.mp3".
            String title = item.title != null && item.title.length() > 0 ? item.title : name;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
            // Exactly one of the three flags is true, matching the chosen folder, and IS_MUSIC
            // keeps the sound out of music lists.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    writeThroughMediaStore(in, directoryName, name, values) :
                    copyToPublicDirectory(in, directoryName, name, values);
        } finally {
            in.close();
        }
        if (soundUri != null) {
            // The default is changed only once a MediaStore entry exists for it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        }
        return soundUri;
    }

    /**
     * Android 10 and later: the MediaStore creates the file in the shared folder and the track is
     * written through it. A copy this app made earlier under the same name is overwritten.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri writeThroughMediaStore(InputStream in, String directoryName, String name,
                                       ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The MediaStore stores the relative path with a trailing slash, so the query must use the
        // same form, such as "Ringtones/".
        String relativePath = directoryName + "/";
        Uri soundUri = findSound(collection,
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, name});
        // Marking the entry pending hides it from other apps until its bytes are fully written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        if (soundUri != null) {
            // Updating an existing entry also refreshes its title and type flags, so a reused file
            // can move, for example, from ringtone to alarm.
            resolver.update(soundUri, values, null, null);
        } else {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            soundUri = resolver.insert(collection, values);
            if (soundUri == null) {
                return null;
            }
        }
        // Mode "wt" truncates, so a shorter track does not leave the tail of an earlier, longer
        // one.
        OutputStream out = resolver.openOutputStream(soundUri, "wt");
        if (out == null) {
            return null;
        }
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        // A fresh set of values changes only the pending flag, leaving the rest as written above.
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(soundUri, published, null, null);
        return soundUri;
    }

    /**
     * Before Android 10: the track is copied into the shared folder and the file is added to the
     * MediaStore by its path. An entry made earlier for the same path is updated.
     */
    private Uri copyToPublicDirectory(InputStream in, String directoryName, String name,
                                      ContentValues values) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // Fails when the shared folder is absent and cannot be created.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return null;
        }
        File target = new File(directory, name);
        // A file already at this path is overwritten.
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The size is read after the copy so it matches the new file.
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        ContentResolver resolver = getContentResolver();
        // The collection is chosen from the file's path.
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
        Uri soundUri = findSound(collection, MediaStore.MediaColumns.DATA + "=?",
                new String[]{target.getAbsolutePath()});
        if (soundUri != null) {
            resolver.update(soundUri, values, null, null);
            return soundUri;
        }
        // The path is written only on insert; an existing entry already holds it.
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        return resolver.insert(collection, values);
    }

    /**
     * The entry of the collection that matches the selection, or null.
     */
    private Uri findSound(Uri collection, String selection, String[] selectionArgs) {
        // Only the id is fetched; when several rows match, the first one is used.
        Cursor cursor = getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An id of 42, for example, gives the collection URI followed by "/42".
            return cursor.moveToFirst() ? ContentUris.withAppendedId(collection, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens the track's bytes, or gives null when it has none to copy (a remote file that is not
     * downloaded).
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            // With folder "audio" and uri "track1.ogg" the asset path is "audio/track1.ogg"; with
            // no folder the uri is used as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            // A remote track is read only from a downloaded copy that the cache map lists and that
            // is a non-empty file.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
            String path = cacheMap != null ? cacheMap.getPath(uri) : null;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.isFile() && file.length() > 0) {
                    return new FileInputStream(file);
                }
            }
            return null;
        }
        // The scheme check ignores case, so "Content:" and "FILE:" are recognised too.
        String lower = uri.toLowerCase(Locale.US);
        if (lower.startsWith("content:")) {
            return getContentResolver().openInputStream(Uri.parse(uri));
        }
        if (lower.startsWith("file:")) {
            return new FileInputStream(Uri.parse(uri).getPath());
        }
        // Anything without a recognised scheme is taken as a plain file path.
        return new FileInputStream(uri);
    }

    /**
     * The copy's name: the last segment of the track's path or address.
     */
    private static String fileName(AudioItem item) {
        String uri = item.uri;
        String name = item.isAsset() ? uri : Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        int slash = name.lastIndexOf('/');
        // Drops folders from an asset path, so "audio/x.ogg" becomes "x.ogg".
        if (slash != -1) {
            name = name.substring(slash + 1);
        }
        // Replaces characters that file systems reject, so "a:b?.mp3" becomes "a_b_.mp3".
        name = name.replaceAll("[\\\\:*?\"<>|]", "_").trim();
        // A name left empty, such as from a URI with no path, falls back to "sound".
        return name.length() > 0 ? name : "sound";
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = null;
        // The extension is lower-cased before the lookup, so "TRACK.OGG" is looked up as "ogg"; no
        // extension or an unknown one gives audio/mpeg.
        if (dot != -1) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase(Locale.US));
        }
        return type != null ? type : "audio/mpeg";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream; neither stream is closed here, since each caller closes its
        // own.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
