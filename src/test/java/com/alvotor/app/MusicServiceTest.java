/*
 * Drives MusicService directly, with no activity, through AppHost. setUp creates the service and
 * registers Recorder, which appends callbacks to the events, progress and played lists. start
 * loads a list, calls created() and waits for preparation. command sends a KEY_CODE start intent
 * that AppHost hands to onStartCommand. completeItems waits out whole items so the shadow player
 * completes and the next one prepares. Assertions read the session's playback state and metadata
 * through the linked shadows, and check how play modes, shuffle, seeking, closing and destruction
 * steer which index plays.
 */
package com.alvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.alvotor.app.service.MusicPlayerConfig;
import com.alvotor.app.service.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.LinkedMediaSession.class, AppHost.LinkedMediaController.class})
public class MusicServiceTest {
    private final AppHost host = new AppHost();
    // events holds the names "paused", "destroyed" and "listCompleted" in callback order.
    private final List<String> events = new ArrayList<>();
    // progress holds each reported current position in milliseconds, one entry per
    // onCurrentDurationTime call.
    private final List<Long> progress = new ArrayList<>();
    // played holds the service's current index each time the playing callback fires.
    private final List<Integer> played = new ArrayList<>();
    private MusicService service;
    private MusicPlayerConfig config;

    @Before
    public void setUp() {
        service = host.createService();
        service.setMusicServiceCallBack(new Recorder());
        config = new MusicPlayerConfig(host.app);
    }

    private static ArrayList<MyMedia> medias(String... ids) {
        ArrayList<MyMedia> list = new ArrayList<>();
        for (String id : ids) {
            list.add(new MyMedia(id, "Title " + id, 0, "http://localhost/" + id, "", "", ""));
        }
        return list;
    }

    private void start(int index, ArrayList<MyMedia> list) {
        // setUpDataMusic alone produces no callbacks before created() (see
        // setUpDataMusicStoresRestartsOrSwitches), so created() must follow it to begin playback.
        service.setUpDataMusic(index, list);
        service.created();
        host.pass(AppHost.PREPARE_MS);
    }

    private void command(int keyCode) {
        // The intent goes through startService and is delivered by AppHost, the same path a
        // notification or media button takes, rather than by calling onStartCommand directly.
        host.app.startService(new Intent(host.app, MusicService.class).putExtra(MusicService.KEY_CODE, keyCode));
        host.deliver();
    }

    private void completeItems(int count) {
        for (int i = 0; i < count; i++) {
            // Each pass is 180000 + 500 = 180500 ms, so the current 180-second stream ends and the
            // next item has time to prepare. completeItems(2) therefore yields two completions.
            host.pass(AppHost.STREAM_MS + AppHost.PREPARE_MS);
        }
    }

    private int state() {
        return service.mediaSessionCompat().getController().getPlaybackState().getState();
    }

    private String title() {
        return service.mediaSessionCompat().getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    @Test
    public void commandsPlayPauseStopStepAndSeek() {
        start(0, medias("a", "b", "c"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        command(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        command(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // Preferences are fresh for each test, so the mode is the no-repeat default. Three NEXTs
        // from a are expected to stop at c rather than wrap back to a.
        command(KeyEvent.KEYCODE_MEDIA_NEXT);
        command(KeyEvent.KEYCODE_MEDIA_NEXT);
        command(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Title c", title());
        command(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Title b", title());
        host.pass(AppHost.PREPARE_MS);

        host.app.startService(new Intent(host.app, MusicService.class)
                .putExtra(MusicService.KEY_CODE, MusicService.KEY_EVENT_SEEK_TO).putExtra(MusicService.KEY_CODE_SEEK_TO, 60000));
        host.pass(1000);
        assertTrue(progress.get(progress.size() - 1) >= 60000);

        command(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // STOP is expected to leave the state PAUSED and remove the foreground notification
        // entirely.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void closeReleasesOnlyWhenUnboundAndSeekNeedsPosition() {
        start(0, medias("a"));
        Intent intent = new Intent(host.app, MusicService.class);
        service.onBind(intent);
        host.pass(2000);
        // This seek has no KEY_CODE_SEEK_TO extra. About 2.5 s have played by now, and a last
        // position of at least 2500 ms after another second shows playback did not jump back to
        // zero.
        host.app.startService(new Intent(intent).putExtra(MusicService.KEY_CODE, MusicService.KEY_EVENT_SEEK_TO));
        host.pass(1000);
        assertTrue(progress.get(progress.size() - 1) >= 2500);

        // While a client is bound, CLOSE only pauses. The service is expected neither to stop
        // itself nor to report destroyed.
        command(KeyEvent.KEYCODE_MEDIA_CLOSE);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertFalse(events.contains("destroyed"));

        // Once the binding is released, the same CLOSE is expected to call stopSelf and fire
        // destroyed.
        service.onUnbind(intent);
        command(KeyEvent.KEYCODE_MEDIA_CLOSE);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(events.contains("destroyed"));
    }

    @Test
    public void keysAndAnEmptyListBeforeAnyDataLeaveRoomForTheFirstList() {
        // Keys arrive before any list has been given, then an empty list is loaded. None of this
        // may block the first real list from playing.
        command(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        command(KeyEvent.KEYCODE_MEDIA_STOP);
        command(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        start(0, new ArrayList<MyMedia>());
        start(0, medias("a"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("Title a", title());
    }

    @Test
    public void destroyReleasesThePlayerSessionAndReceiver() {
        start(0, medias("a"));
        service.onDestroy();
        assertTrue(events.contains("destroyed"));
        events.clear();
        progress.clear();
        // After onDestroy, a headphone-unplug broadcast and three seconds must produce no
        // callbacks at all. This shows the receiver and the progress reporting were both released.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pass(3000);
        assertTrue(events.isEmpty() && progress.isEmpty());
    }

    @Test
    public void headphonesUnpluggedPause() {
        start(0, medias("a"));
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.deliver();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    @Test
    public void progressEverySecondWhilePlaying() {
        start(0, medias("a"));
        progress.clear();
        host.pass(3000);
        // With reports once per second while playing, 3000 ms gives exactly 3 entries. None are
        // expected while paused.
        assertEquals(3, progress.size());
        command(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        progress.clear();
        host.pass(3000);
        assertTrue(progress.isEmpty());
    }

    @Test
    public void setUpDataMusicStoresRestartsOrSwitches() {
        ArrayList<MyMedia> list = medias("a", "b", "c");
        service.setUpDataMusic(1, list);
        // Before created(), setting data only records the index: getIndexItemPlay returns 1, and
        // no callbacks fire.
        assertTrue(events.isEmpty() && played.isEmpty());
        assertEquals(1, service.getIndexItemPlay());
        service.created();
        host.pass(AppHost.PREPARE_MS);
        events.clear();

        // This is a new list object with the same ids at the same index. Expecting no events means
        // it is treated as the list already playing, so nothing restarts.
        service.setUpDataMusic(1, medias("a", "b", "c"));
        assertTrue(events.isEmpty());

        ArrayList<MyMedia> other = medias("x", "y");
        // A list with different ids is expected to switch playback to its item at the given index.
        service.setUpDataMusic(0, other);
        host.pass(AppHost.PREPARE_MS);
        assertEquals("Title x", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        service.setUpDataMusic(1, other);
        host.pass(AppHost.PREPARE_MS);
        assertEquals("Title y", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // The new order y, x at index 0 still points at y, the item already playing, so the title
        // stays Title y.
        service.setUpDataMusic(0, medias("y", "x"));
        host.pass(AppHost.PREPARE_MS);
        assertEquals("Title y", title());
    }

    @Test
    public void endOfItemFollowsPlayMode() {
        config.savePlayMode(MusicPlayerConfig.KEY_MEDIA_REPEAT_BACK);
        start(1, medias("a", "b", "c"));
        completeItems(2);
        // In repeat-back mode, starting at 1 of 3 and completing two items plays 1, 2, then wraps
        // to 0.
        assertEquals(Arrays.asList(1, 2, 0), played);

        config.savePlayMode(MusicPlayerConfig.KEY_MEDIA_NO_REPEAT);
        service.setUpDataMusic(1, medias("d", "e", "f"));
        host.pass(AppHost.PREPARE_MS);
        played.clear();
        completeItems(2);
        // In no-repeat mode, starting at index 1 of three, the first completion plays 2. The
        // second ends the list, with no further play, and reports listCompleted.
        assertEquals(Arrays.asList(2), played);
        assertTrue(events.contains("listCompleted"));

        service.setUpDataMusic(0, medias("g"));
        host.pass(AppHost.PREPARE_MS);
        events.clear();
        played.clear();
        completeItems(1);
        // For a single-item list in no-repeat mode, completion is expected to produce neither a
        // play nor listCompleted.
        assertTrue(events.isEmpty() && played.isEmpty());

        // last, as Robolectric's player keeps looping on after a reset
        config.savePlayMode(MusicPlayerConfig.KEY_MEDIA_REPEAT_ONE);
        service.setUpDataMusic(0, medias("h", "i"));
        host.pass(AppHost.PREPARE_MS);
        played.clear();
        completeItems(1);
        // Repeat-one replays index 0 after it completes instead of moving to index 1.
        assertEquals(Arrays.asList(0), played);
    }

    @Test
    public void shuffleFinishesEachCycleAndGoesOn() {
        config.setShuffleEnable(true);
        config.savePlayMode(MusicPlayerConfig.KEY_MEDIA_REPEAT_BACK);
        start(0, medias("a", "b", "c"));
        // Six plays result: the start plus five completions. Each run of three must cover indexes
        // 0, 1 and 2 once, so shuffle exhausts a cycle before starting the next.
        completeItems(5);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played.subList(0, 3)));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played.subList(3, 6)));

        service.setUpDataMusic(0, medias("d"));
        host.pass(AppHost.PREPARE_MS);
        played.clear();
        completeItems(2);
        // With one item, shuffle in repeat-back mode simply replays index 0 after each completion.
        assertEquals(Arrays.asList(0, 0), played);

        config.savePlayMode(MusicPlayerConfig.KEY_MEDIA_NO_REPEAT);
        service.setUpDataMusic(0, medias("e", "f", "g"));
        host.pass(AppHost.PREPARE_MS);
        played.clear();
        events.clear();
        completeItems(3);
        // No-repeat shuffle starting at index 0 counts that item as already played. Three
        // completions give only the two other indexes, then listCompleted.
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), new HashSet<>(played));
        assertEquals(2, played.size());
        assertTrue(events.contains("listCompleted"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumArtIsTheItemsPictureElseTheBackground() throws Exception {
        File picture = new File(host.app.getCacheDir(), "art.png");
        Bitmap bitmap = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        config.setOnlinePlayer(false);
        ArrayList<MyMedia> offline = new ArrayList<>();
        offline.add(new MyMedia("1", "File", 0, "file:///nothing.mp3", picture.getPath(), "", ""));
        // In offline mode the item's image field is a plain file path, and the art must come out
        // green at pixel (3, 2).
        start(0, offline);
        assertEquals(Color.GREEN, albumArt().getPixel(3, 2));

        config.setOnlinePlayer(true);
        ArrayList<MyMedia> online = new ArrayList<>();
        online.add(new MyMedia("2", "Url", 0, "http://localhost/2", picture.toURI().toString(), "", ""));
        // In online mode the image is a file URI. The art is checked right after setUpDataMusic,
        // without passing time, and must already be the 7-pixel-wide picture.
        service.setUpDataMusic(0, online);
        assertEquals(7, albumArt().getWidth());

        host.launch();
        // host.launch creates a new MusicService, so later reads must use host.service. There the
        // art is expected to be 64 pixels wide.
        service = host.service;
        assertEquals(64, albumArt().getWidth());
    }

    private Bitmap albumArt() {
        return service.mediaSessionCompat().getController().getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
    }

    // Only the callbacks the tests assert on are recorded. created, changed, stopped and buffering
    // updates are ignored.
    private class Recorder implements MusicService.MusicServiceCallBack {
        @Override
        public void created() {
        }

        @Override
        public void changed(int index) {
        }

        @Override
        public void playing() {
            // The index is read at callback time, so played reflects which item the service was on
            // when playing began.
            played.add(service.getIndexItemPlay());
        }

        @Override
        public void paused() {
            events.add("paused");
        }

        @Override
        public void stopped() {
        }

        @Override
        public void destroyed() {
            events.add("destroyed");
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        }

        @Override
        public void onCurrentDurationTime(long currentDuration) {
            progress.add(currentDuration);
        }

        @Override
        public void onListPlayingCompleted() {
            events.add("listCompleted");
        }
    }
}
