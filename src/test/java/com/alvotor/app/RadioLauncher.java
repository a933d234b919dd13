/*
 * Launches the app on Robolectric through AppHost and replays user actions from the "actions"
 * system property. The actions are whitespace-separated tokens of the form kind or kind:argument.
 * After each action it passes 100 ms, then prints one line showing the play button, slider and
 * music volume, playback state, latest notification, latest toast, one started activity and any
 * stop requests. Finally it draws the window's root view into target/screenshot.png, which is why
 * native graphics mode is on.
 */
package com.alvotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app on Robolectric, as the launcher would, and plays the user's actions from the
 * system property "actions", printing after each what the screen and the notification show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.LinkedMediaSession.class, AppHost.LinkedMediaController.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioLauncher {
    // KEYS and KEY_NAMES are parallel lists: the position of a name in KEY_NAMES selects the key
    // code at the same position. For example, "next" selects KEYCODE_MEDIA_NEXT.
    private static final List<Integer> KEYS = Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_CLOSE);
    private static final List<String> KEY_NAMES = Arrays.asList("play_pause", "next", "previous", "stop", "close");
    // Positions 0, 1 and 2 match TelephonyManager's CALL_STATE_IDLE, CALL_STATE_RINGING and
    // CALL_STATE_OFFHOOK, so indexOf yields the call state constant.
    private static final List<String> CALL_STATES = Arrays.asList("idle", "ringing", "offhook");

    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        activity = host.launch();
        show("opened");
        String actions = System.getProperty("actions", "").trim();
        // An empty property means no actions. Splitting "" would yield one empty token, which act
        // would reject as unknown.
        for (String action : actions.isEmpty() ? new String[0] : actions.split("\\s+")) {
            // The argument is everything after the first colon and is empty without one. For
            // example, "tap:btPlay" gives kind "tap" and argument "btPlay", and "wait:2000" gives
            // "wait" and "2000".
            act(action.split(":")[0], action.contains(":") ? action.substring(action.indexOf(':') + 1) : "");
            host.pass(100);
            show(action);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private void act(String kind, String what) throws Exception {
        // The latest notification is fetched before acting, so "notification" actions target what
        // was posted before this step. With none posted it is null, and those actions throw.
        Notification notification = notification();
        switch (kind) {
            case "tap":
                // The view id is looked up by resource name, so "tap:btPlay" clicks the view with
                // id btPlay.
                activity.findViewById(activity.getResources().getIdentifier(what, "id", activity.getPackageName())).performClick();
                break;
            case "volume":
                ((SeekBar) activity.findViewById(R.id.seekBarVolume)).setProgress(Integer.parseInt(what));
                break;
            case "key":
                // Any "key" action sends Back, whatever argument follows the colon.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                break;
            case "media":
                // Restricting the broadcast to the app's own package delivers the media button
                // only to this app's receivers.
                host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(host.app.getPackageName())
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KEYS.get(KEY_NAMES.indexOf(what)))));
                break;
            case "notification":
                if (what.equals("delete")) {
                    notification.deleteIntent.send();
                } else if (what.equals("open")) {
                    notification.contentIntent.send();
                } else {
                    // A numeric argument indexes the actions, so "notification:1" sends the middle
                    // action.
                    notification.actions[Integer.parseInt(what)].actionIntent.send();
                }
                break;
            case "call":
                shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(CALL_STATES.indexOf(what));
                host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, what.toUpperCase()));
                break;
            case "unplug":
                host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                break;
            case "network":
                shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                        what.equals("on") ? ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
                break;
            case "wait":
                // This is added on top of the fixed 100 ms that follows every action.
                host.pass(Long.parseLong(what));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + kind);
        }
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The most recently posted notification is last in the list. null means none has been
        // posted.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private void show(String after) {
        SeekBar slider = activity.findViewById(R.id.seekBarVolume);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        PlaybackStateCompat state = host.service.mediaSessionCompat().getController().getPlaybackState();
        StringBuilder line = new StringBuilder(after).append(" | button ")
                .append(((TextView) activity.findViewById(R.id.btPlay)).getText())
                .append(" | slider ").append(slider.getProgress()).append('/').append(slider.getMax())
                .append(", music volume ").append(audio.getStreamVolume(AudioManager.STREAM_MUSIC))
                .append(" | ").append(state == null ? "no state" : state.getState() == PlaybackStateCompat.STATE_PLAYING ? "playing" : "paused");
        Notification notification = notification();
        if (notification == null) {
            line.append(" | no notification");
        } else {
            line.append(" | notification \"").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" [");
            for (Notification.Action action : notification.actions) {
                // The separator is left off after the action that is the last array element,
                // matched by identity.
                line.append(action.title).append(action == notification.actions[notification.actions.length - 1] ? "" : ", ");
            }
            line.append(shadowOf(host.service).isForegroundStopped() ? "] not foreground" : "] foreground");
        }
        line.append(" | toast ").append(ShadowToast.getTextOfLatestToast());
        // Each call consumes one started activity, so each line reports at most one and later ones
        // show on later lines. A chooser shows its share text. Other intents show action,
        // categories and component, plus their index and data list size when present.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        if (started != null) {
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
            line.append(" | started ").append(shared != null ? "chooser: " + shared.getStringExtra(Intent.EXTRA_TEXT)
                    : started.getAction() + " " + started.getCategories() + " " + started.getComponent()
                    + (started.hasExtra("index") ? " index " + started.getIntExtra("index", -1)
                    + ", " + started.getParcelableArrayListExtra("data").size() + " item(s)" : ""));
        }
        for (Intent stop : host.stopRequests) {
            line.append(" | stop asked for ").append(stop.getComponent().getShortClassName());
        }
        // Clearing the list makes each stop request print only on the line of the step that caused
        // it.
        host.stopRequests.clear();
        System.out.println(line);
    }
}
