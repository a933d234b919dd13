/*
 * Robolectric tests check that media-button broadcasts reach the music service as key codes, and
 * that the intents on the foreground notification act on the app. The first test launches the
 * host, sends each intent, then idles the main looper or calls `host.deliver()` so the queued work
 * runs before it asserts. The second test calls the receiver directly with intents it must ignore,
 * and expects no service start.
 */
package com.alvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.alvotor.app.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.LinkedMediaSession.class, AppHost.LinkedMediaController.class})
public class RemoteControlReceiverTest {
    private final AppHost host = new AppHost();

    // Builds a media-button broadcast aimed at the app's own package, carrying a key event with
    // the given action and key code.
    private Intent mediaButton(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(host.app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void headsetKeysNotificationActionsSwipeAndTapReachTheApp() throws Exception {
        host.launch();
        List<Integer> keys = Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_CLOSE);
        List<Integer> forwarded = new ArrayList<>();
        for (int key : keys) {
            host.app.sendBroadcast(mediaButton(KeyEvent.ACTION_DOWN, key));
            shadowOf(Looper.getMainLooper()).idle();
            // `getNextStartedService` pops the oldest start, so each pass reads the start caused
            // by its own broadcast. A missing extra gives -1 and fails the list comparison.
            forwarded.add(shadowOf(host.app).getNextStartedService().getIntExtra(MusicService.KEY_CODE, -1));
        }
        assertEquals(keys, forwarded);

        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        // The assertion below expects the second notification action to leave the session paused.
        notification.actions[1].actionIntent.send();
        host.deliver();
        assertEquals(PlaybackStateCompat.STATE_PAUSED,
                host.service.mediaSessionCompat().getController().getPlaybackState().getState());

        // Sending the delete intent is expected to clear the foreground notification.
        notification.deleteIntent.send();
        host.deliver();
        assertNull(shadowOf(host.service).getLastForegroundNotification());

        // The notification captured earlier still holds its content intent after dismissal.
        // Sending it should open `MainActivity` at index 0 with the media list.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("index", -1));
        assertEquals("Lok Get Radio", open.<MyMedia>getParcelableArrayListExtra("data").get(0).getTitle());
    }

    @Test
    public void onlyMediaButtonKeyDownsOfMediaKeysAreForwarded() {
        RemoteControlReceiver receiver = new RemoteControlReceiver();
        // Four inputs must be ignored: the wrong intent action, a key-up, a non-media key, and a
        // media-button intent with no key event.
        receiver.onReceive(host.app, new Intent(Intent.ACTION_VIEW)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        receiver.onReceive(host.app, mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        receiver.onReceive(host.app, mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        receiver.onReceive(host.app, new Intent(Intent.ACTION_MEDIA_BUTTON));
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
