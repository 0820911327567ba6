package com.valtavel.telaouat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and the tests, what Android and the network do on a device: the
 * app's services created once and handed the intents sent to them and the binds made to them;
 * media info for Robolectric's MediaPlayer, which plays only sources it has been told about; and
 * the stream host on localhost:18626 that the track arrays name (a live stream, its status page
 * 7.html, and a remote file).
 */
final class AppHost {
    static final int PORT = 18626;
    static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Morning Show</body></html>";
    static final int TRACK_MILLIS = 2000;
    private static HttpServer server;
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private static Application application;
    private static int startId;
    /**
     * Robolectric lists bound intents among the started ones: these are only ever bound.
     */
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<Intent.FilterComparison>();

    private AppHost() {
    }

    /**
     * Launches the player the way Android does: created, started and resumed, its binds answered
     * by the real services and the intents it sends delivered.
     */
    static Audio626915 launch() throws IOException {
        start();
        Audio626915 activity = Robolectric.buildActivity(Audio626915.class).setup().get();
        deliver();
        return activity;
    }

    /**
     * Starts a test as a new process of the app would: no services yet, and the process-wide
     * statics that Robolectric keeps from one test to the next are fresh.
     */
    static synchronized void newProcess() {
        application = RuntimeEnvironment.getApplication();
        services.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio626915_PlaylistManager.setLoadedPlaylist(null);
    }

    /**
     * The one instance of a service class in this application, created on first use.
     */
    static synchronized <T extends Service> T service(Class<T> serviceClass) {
        if (application != RuntimeEnvironment.getApplication()) {
            newProcess();
        }
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Hands every intent started so far to its service, in order, until none is left and the main
     * looper and the services' worker threads are idle. Binds are not starts: an intent that is
     * only bound, or the same intent bound right after it was started, is passed over.
     */
    static void deliver() {
        ShadowApplication shadowApplication = shadowOf(RuntimeEnvironment.getApplication());
        Intent last = null;
        while (true) {
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowApplication.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent == last || bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            last = intent;
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void answerBinds(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), serviceClass);
            if (!"com.valtavel.telaouat.audio.action.PLAY".equals(action)) {
                bindOnly.add(new Intent.FilterComparison(intent));
            }
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, name, service.onBind(intent));
        }
    }

    /**
     * Answers the player's binds, gives every media source a two-second duration, mounts external
     * storage as a device has it and starts the stream host once per run (Robolectric may load
     * this class in more than one sandbox).
     */
    static synchronized void start() throws IOException {
        answerBinds(AudioService.class, "com.valtavel.telaouat.audio.action.START", "com.valtavel.telaouat.audio.action.PLAY");
        answerBinds(AudioCacheService.class, (String) null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (server != null) {
            return;
        }
        byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/audio/track1.ogg"));
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return; // served already, from another sandbox of this run
        }
        server.createContext("/track4.ogg", exchange -> send(exchange, "audio/ogg", audio));
        server.createContext("/stream", exchange -> {
            exchange.getResponseHeaders().add("icy-genre", "Ambient");
            send(exchange, "audio/ogg", audio);
        });
        server.createContext("/7.html", exchange ->
                send(exchange, "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
