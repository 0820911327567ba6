/*
 * Launches the player screen and drives each track row's long-press context menu through
 * tapTrackMenu. Each test then checks one outcome: a share intent, the info dialog, a stored
 * system sound, or a refusal. The info dialog appears only after a background metadata task, so
 * awaitInfoDialog polls the main looper until it shows. shown returns null for hidden views, which
 * lets tests assert that a section is absent. Retriever answers are faked by mapping every file
 * descriptor to one data source string and registering metadata for it. Rows follow the array
 * order: 0 "Morning Tone", 1 "Evening Tone", 2 "Local Radio" (live) and 3 "Remote Tone".
 */
package com.valtavel.telaouat;

import com.sun.net.httpserver.HttpServer;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing, track info, setting a track as a sound, and AspectRatioImageView's measuring.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndSoundTest {

    @Test
    public void sharesFromTheOptionsMenuAndFromATracksMenu() throws Exception {
        Audio626915 activity = AppHost.launch();

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // With no track playing, the screen's own name is shared.
        assertEquals("Listening to Audio", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1 is "Evening Tone", so the shared text names that track instead of the screen.
        tapTrackMenu(activity, 1, R.string.audio_context_menu_share);
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Evening Tone", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStreamInfoShowsTheStatusPageFigures() throws Exception {
        Audio626915 activity = AppHost.launch();

        // Row 2 is the live stream, so its dialog gets a stream section built from the stream's
        // status page figures.
        tapTrackMenu(activity, 2, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfoDialog();

        // The title view holds the title, a blank line, then the genre.
        assertEquals("Local Radio\n\nAmbient", shown(info, R.id.title_text));
        String stream = shown(info, R.id.shoutcast_text);
        assertNotNull(stream);
        assertTrue(stream, stream.contains("Stream is online"));
        assertTrue(stream, stream.contains("12 listeners (9 unique)"));
        assertTrue(stream, stream.contains("Peak listeners: 40"));
        assertTrue(stream, stream.contains("Max listeners: 100"));
        assertTrue(stream, stream.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void assetTrackInfoShowsItsGenreAndBitrate() throws Exception {
        // Every file descriptor the retriever is handed stands for the packaged track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "packaged track");
        // Metadata is registered under the same source string the transform returns, so the
        // packaged track's lookups find it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("packaged track"),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Chillout");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("packaged track"),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        Audio626915 activity = AppHost.launch();

        tapTrackMenu(activity, 0, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfoDialog();

        assertEquals("Morning Tone\n\nChillout", shown(info, R.id.title_text));
        // The bitrate 96000 is shown in kbps: 96000 / 1000 = 96.
        assertTrue(shown(info, R.id.shoutcast_text).contains("Bitrate: 96 kbps"));
        assertEquals("A short tone packaged with the app.", shown(info, R.id.description_text));
    }

    @Test
    public void assetTrackInfoShowsAfterARotationWhileTheSavedPlaylistLoads() throws Exception {
        // The retriever waits until the screen has been rotated.
        CountDownLatch rotated = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // Blocks the retriever until the latch opens, so the metadata task is still
                // running when the screen is recreated.
                rotated.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and still returns the source, so the task can finish.
                Thread.currentThread().interrupt();
            }
            return "packaged track";
        });
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("packaged track"),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Chillout");
        AppHost.start();
        // Built by hand rather than with AppHost.launch, so the controller can recreate the
        // screen.
        ActivityController<Audio626915> screen = Robolectric.buildActivity(Audio626915.class).setup();
        AppHost.deliver();
        // Refresh saves the playlist, so the rotated screen loads it from the file.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        AppHost.deliver();
        // Starts the metadata task, which blocks at the latch.
        tapTrackMenu(screen.get(), 0, R.string.audio_context_menu_track_info);

        screen.recreate();
        // Android prepares the restored progress dialog again; Robolectric's showDialog keeps no
        // dialogs to restore, so that step is taken here.
        screen.get().onPrepareDialog(3, screen.get().onCreateDialog(3));
        // Opens the latch only after the new screen exists, so the task's result reaches the
        // recreated screen.
        rotated.countDown();
        AppHost.deliver();

        // The info dialog shows on the new screen with the full title and genre.
        assertEquals("Morning Tone\n\nChillout", shown(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void setsAPackagedTrackAsTheNotificationSound() throws Exception {
        allowSettingSounds();
        Audio626915 activity = AppHost.launch();

        // Row 0 is a packaged file track, so it can become the notification sound.
        tapTrackMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        AppHost.deliver();

        // The default notification sound is a MediaStore entry in the shared Notifications folder
        // that holds the packaged track's bytes.
        ContentResolver resolver = activity.getContentResolver();
        // The notification sound setting holds a content URI, which is queried and then read.
        Uri sound = Uri.parse(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        try (Cursor entry = resolver.query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // The entry sits in "Notifications/" and is flagged as a notification (1) but not as a
            // ringtone (0).
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", entry.getString(0));
            assertEquals(1, entry.getInt(1));
            assertEquals(0, entry.getInt(2));
        }
        try (InputStream copy = resolver.openInputStream(sound)) {
            // The asset is read from the source tree, relative to the working directory the tests
            // run in.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/audio/track1.ogg")), readAll(copy));
        }
    }

    @Test
    public void measuresAnAspectRatioImageViewFromItsAttributes() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Both dimensions match half of the ancestor found by id.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimension, "width|height")
                .addAttribute(R.attr.ancestorId, "@id/audio_download_notification")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.audio_download_notification);
        // At 800 x 600 with both ratios 0.5, the limit is 400 x 300.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 600));
        ancestor.addView(view);

        // The exact 1000 x 1000 specs exceed the limit, so the result shows that the ancestor, not
        // the spec, sets the size. For the 600 x 400 image (ratio 1.5), fitting the width gives
        // 400 / 1.5 = 266.7, rounded to 267, which is under 300. Fitting the height would need 300
        // x 1.5 = 450 of width.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));

        // The ancestor limits the space to 400 x 300; the 3:2 image fits it at 400 x 267.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(267, view.getMeasuredHeight());

        // Matching the width alone, the width keeps to the same limit and the height follows it.
        AspectRatioImageView wide = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimension, "width")
                .addAttribute(R.attr.ancestorId, "@id/audio_download_notification")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        wide.setImageDrawable(image);
        // The first view is taken out so the ancestor holds only the new one.
        ancestor.removeView(view);
        ancestor.addView(wide);
        wide.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // The width is 800 x 0.5 = 400, and the height follows the image's ratio: 400 / 1.5,
        // rounded to 267.
        assertEquals(400, wide.getMeasuredWidth());
        assertEquals(267, wide.getMeasuredHeight());
    }

    @Test
    public void refusesALiveStreamAsASound() throws Exception {
        allowSettingSounds();
        Audio626915 activity = AppHost.launch();

        // Row 2 is live, so the screen refuses and shows a toast.
        tapTrackMenu(activity, 2, R.string.audio_context_menu_alarm_sound);

        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // No service was started for the refused request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void offersNoRingtoneWithoutTelephony() throws Exception {
        allowSettingSounds();
        Audio626915 activity = AppHost.launch();
        // Set after launch but before the long-press. The menu opened by that press then has no
        // ringtone entry, so tapTrackMenu returns false.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        assertFalse(tapTrackMenu(activity, 0, R.string.audio_context_menu_ringtone));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void deniedStoragePermissionLeavesNothingPending() throws Exception {
        allowSettingSounds();
        // Storage is denied, so tapping the entry asks for the permission instead of setting the
        // sound.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio626915 activity = AppHost.launch();

        tapTrackMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A late grant finds no request left to resume.
        activity.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // Neither the denial nor the late grant started a service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void showsNoStreamSectionForAPageThatIsNoStatusPage() throws Exception {
        // Port 0 lets the system pick a free port. Any path answers with a plain page that has
        // none of the stream figures.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = "<html><body>Welcome to our radio</body></html>".getBytes(StandardCharsets.UTF_8);
        host.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        host.start();
        try {
            Audio626915 activity = AppHost.launch();
            // The screen's playlist is read by reflection, and track 2 is pointed at this server.
            Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
            playlist.getItem(2).uri = "http://127.0.0.1:" + host.getAddress().getPort() + "/stream";

            tapTrackMenu(activity, 2, R.string.audio_context_menu_track_info);
            Dialog info = awaitInfoDialog();

            // The title has no genre here, and both stream views are hidden or absent.
            assertEquals("Local Radio", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_heading));
            assertNull(shown(info, R.id.shoutcast_text));
        } finally {
            // In finally so the server stops even when an assertion fails, and stop(0) closes it
            // without waiting.
            host.stop(0);
        }
    }

    @Test
    public void infoDialogHidesItsEmptySections() throws Exception {
        Audio626915 activity = AppHost.launch();

        // The retriever knows nothing about the remote file.
        tapTrackMenu(activity, 3, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfoDialog();

        assertEquals("Remote Tone", shown(info, R.id.title_text));
        assertEquals("A tone to download.", shown(info, R.id.description_text));
        // Every heading, line and text view of the artist, album, year and stream sections must be
        // GONE.
        int[] hidden = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
                R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text};
        for (int id : hidden) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    /**
     * Grants what setting a sound needs: writing the system settings and storage (AppHost mounts
     * the storage).
     */
    private static void allowSettingSounds() {
        // Both permissions are granted on the application, so every screen launched afterwards has
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Long-presses the track's row and taps the context menu entry with the given title. False when
     * the menu has no such entry.
     */
    private static boolean tapTrackMenu(Audio626915 activity, int track, int titleId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows are found by child index, and the long-press must be handled or the test fails
        // here.
        assertTrue(list.getChildAt(track).performLongClick());
        // Runs pending main-thread work so the context menu dialog is shown before it is read.
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        Adapter entries = menu.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by title text against the string resource, so their order does
            // not matter.
            if (activity.getString(titleId).equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                menu.clickOnItem(i);
                shadowOf(getMainLooper()).idle();
                return true;
            }
        }
        // The unmatched menu is closed so it is not left open for later checks.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return false;
    }

    /**
     * Waits for the metadata task to finish and the info dialog to show.
     */
    private static Dialog awaitInfoDialog() throws InterruptedException {
        // Waits up to 15 seconds. Each round idles the main looper so posted results can land,
        // then sleeps 20 ms so the background task can move on.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text view is required so a progress dialog, which is also the latest
            // dialog, is not taken for the info dialog.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        fail("the track info dialog did not show");
        // fail throws, so this return is only there for the compiler.
        return null;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * The text of a view of the dialog, or null when the view is hidden.
     */
    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A missing view and a hidden one both give null.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A visible view that is not a TextView gives "" so callers can still tell it is shown.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
