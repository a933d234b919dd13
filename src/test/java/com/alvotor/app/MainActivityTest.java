/*
 * Robolectric tests drive MainActivity end to end through AppHost, which binds the activity to a
 * real MusicService and advances the main looper. Each test acts on a view, a key or a system
 * service, then lets simulated time pass so that service start intents and player preparation
 * complete. It then checks the screen, the playback state the service's media session published,
 * the foreground notification, and any toasts or started activities. Playback state is readable
 * only because the two linked shadows in @Config route controller getters to what the session
 * stored.
 */
package com.alvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvotor.app.service.MusicPlayerConfig;
import com.alvotor.app.service.MusicService;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.LinkedMediaSession.class, AppHost.LinkedMediaController.class})
public class MainActivityTest {
    // JUnit builds a new test instance per method, so each test gets a fresh host with an empty
    // stopRequests list.
    private final AppHost host = new AppHost();
    private final AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);

    private TextView button(MainActivity activity) {
        return activity.findViewById(R.id.btPlay);
    }

    private int state() {
        // The session's own controller is read here. The LinkedMediaController shadow returns
        // whatever the session last passed to setPlaybackState under the same session token.
        return host.service.mediaSessionCompat().getController().getPlaybackState().getState();
    }

    private Notification notification() {
        return shadowOf(host.service).getLastForegroundNotification();
    }

    private void tap(View view) {
        view.performClick();
        // Passing PREPARE_MS (500 ms) delivers the start intents queued by the click to
        // onStartCommand. It also lets the shadow player finish preparing before the caller
        // asserts.
        host.pass(AppHost.PREPARE_MS);
    }

    @Test
    public void openingShowsTheScreenAndPlaysInTheForeground() {
        // The volume is set before launch, so the slider is checked for picking up the existing
        // stream volume of 4, not a default.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // Offline mode is saved before launch. The later isOnlinePlayer assertion expects
        // launching to switch the stored setting back to online.
        new MusicPlayerConfig(host.app).setOnlinePlayer(false);
        MainActivity activity = host.launch();

        SeekBar slider = activity.findViewById(R.id.seekBarVolume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
        assertEquals(4, slider.getProgress());
        assertNotNull(activity.findViewById(R.id.ll_background).getBackground());
        assertNotNull(((ImageView) activity.findViewById(R.id.imvLikeButton)).getDrawable());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertTrue(new MusicPlayerConfig(host.app).isOnlinePlayer());

        // The button reads STOP while playing and PLAY while paused.
        assertEquals("STOP", button(activity).getText().toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("Lok Get Radio", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The expected notification has three actions in order, with the middle one toggling
        // between Pause and Play.
        assertEquals("Previous Pause Next", notification().actions[0].title + " " + notification().actions[1].title
                + " " + notification().actions[2].title);
        assertFalse(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void playButtonPausesAndPlaysThroughTheService() {
        MainActivity activity = host.launch();
        tap(button(activity));
        assertEquals("PLAY", button(activity).getText().toString());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals("Play", notification().actions[1].title.toString());
        // Pausing is expected to drop the service out of the foreground while the notification
        // stays, now offering Play.
        assertTrue(shadowOf(host.service).isForegroundStopped());

        tap(button(activity));
        assertEquals("STOP", button(activity).getText().toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertFalse(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void sliderSetsTheMusicVolume() {
        MainActivity activity = host.launch();
        ((SeekBar) activity.findViewById(R.id.seekBarVolume)).setProgress(6);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void withoutNetworkPlayOnlyToastsAndLikeStillShares() {
        MainActivity activity = host.launch();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network simulates having no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        button(activity).performClick();
        assertEquals("Please connect the Internet", ShadowToast.getTextOfLatestToast());
        assertEquals("STOP", button(activity).getText().toString());
        // No time is passed after the click, so the assertion covers only what the click queued.
        // Nothing is queued for the service, and playback stays as it was.
        assertNull(shadowOf(host.app).peekNextStartedService());

        activity.findViewById(R.id.imvLikeButton).performClick();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        // The like button starts a chooser, and the actual ACTION_SEND intent rides inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Download it from https://play.google.com/store/apps/details?id=com.alvotor.app",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backGoesHomeAndKeepsTheActivity() {
        MainActivity activity = host.launch();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Back is expected to open the home screen instead of finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aCallPausesOnceAfterRecreationAndPhoneStateAsksTheServiceToStop() {
        MainActivity activity = host.launch();
        // Recreating the activity then passing time lets the new instance bind and settle before
        // any call state changes.
        host.activity.recreate();
        host.pass(AppHost.PREPARE_MS);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.pass(AppHost.PREPARE_MS);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.pass(AppHost.PREPARE_MS);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // IDLE and RINGING are set back to back without passing time. The check is only that
        // playback is paused once the next pass has run.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.pass(AppHost.PREPARE_MS);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // deliver runs the broadcast receivers on the main looper and moves any stopService
        // requests into stopRequests, whose first entry must name MusicService.
        host.deliver();
        assertEquals(new ComponentName(host.app, MusicService.class), host.stopRequests.get(0).getComponent());
    }
}
