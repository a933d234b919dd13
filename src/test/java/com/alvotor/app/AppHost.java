package com.alvotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import com.alvotor.app.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host glue: does for the app what Android does and Robolectric leaves out. It creates
 * MusicService and hands its binder to bindService, delivers each startService intent to the
 * service's onStartCommand, keeps each stopService request, links a media session to its
 * controllers, tells ShadowMediaPlayer that any data source is a stream of a few minutes, and lets
 * time pass. Test classes and the launcher take the two shadows below in their @Config.
 */
public class AppHost {
    /**
     * Every data source reports 180000 ms of audio and is ready 500 ms after prepare. Tests step
     * time by these amounts to finish or prepare one item.
     */
    public static final int STREAM_MS = 180000;
    public static final int PREPARE_MS = 500;

    /**
     * Keyed by session token, so a controller sees the last state or metadata its session set. The
     * result is null until the session sets one.
     */
    private static final Map<MediaSession.Token, PlaybackState> STATES = new HashMap<>();
    private static final Map<MediaSession.Token, MediaMetadata> METADATA = new HashMap<>();

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> stopRequests = new ArrayList<>();
    public MusicService service;
    public ActivityController<MainActivity> activity;
    private int startId;

    public AppHost() {
        // Set in the constructor so the provider is in place before any service creates a player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(STREAM_MS, PREPARE_MS));
    }

    public MusicService createService() {
        service = Robolectric.buildService(MusicService.class).create().get();
        return service;
    }

    /** Starts MainActivity as the launcher does, bound to the service, and lets the stream get ready. */
    public MainActivity launch() {
        createService();
        // The binder must be registered before setup(), because the activity binds while it
        // starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the first stream finish preparing so the launch returns with playback running.
        pass(PREPARE_MS);
        return activity.get();
    }

    /** Runs what is due now, delivering the intents started and the stops asked for on the way. */
    public void deliver() {
        // Runs posted work first, since that work may be what starts or stops the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Creates the service on the first start intent when no test has created it yet, as
            // Android would.
            if (service == null) {
                createService();
            }
            // Start ids count up from 1 across the whole host.
            service.onStartCommand(intent, 0, ++startId);
            // Idles after each command so intents that this command starts are picked up by the
            // same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stop requests are only recorded; the service is neither stopped nor destroyed.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopRequests.add(intent);
        }
    }

    public void pass(long ms) {
        // Delivers both before and after the wait, so starts queued before it and during it both
        // reach the service.
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
    }

    @Implements(MediaSession.class)
    public static class LinkedMediaSession extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            // Keeps only the latest state for each token.
            STATES.put(session.getSessionToken(), state);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            METADATA.put(session.getSessionToken(), metadata);
        }
    }

    @Implements(MediaController.class)
    public static class LinkedMediaController extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected PlaybackState getPlaybackState() {
            // Null if the session never set a state.
            return STATES.get(controller.getSessionToken());
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return METADATA.get(controller.getSessionToken());
        }
    }
}
