/*
 * Runs a streaming-audio screen with a play/stop button, a volume bar tied to the music stream, a
 * share button and a banner ad. Playback lives in MusicService, which the activity binds in
 * onStart. On the first connection the activity hands the service a one-item list built from the
 * stream address, and later taps send play/pause toggles through startService. The service reports
 * back through the callback interface, whose playing and paused calls set the button text. A
 * phone-state listener pauses playback when a call rings or is answered, and onDestroy removes the
 * listener, unbinds and releases the static player.
 */
package com.alvotor.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alvotor.app.service.MusicPlayerConfig;
import com.alvotor.app.service.MusicService;

import java.util.ArrayList;

public class MainActivity extends Activity implements MusicService.MusicServiceCallBack {


    /**
     * Static so both the service callbacks and onClick reach the same button; its text, PLAY or
     * STOP, is the state onClick reads to pick the next label.
     */
    private static TextView btPlay;
    private SeekBar seekBarVolume;

    /**
     * Created in onCreate and released in onDestroy, while playback itself goes through
     * MusicService.
     */
    public static MediaPlayer player;
    private ImageView imvLikeButton;
    private static String streamurl;
    private Animation flashAnimation;
    private AudioManager audioManager;
    /**
     * Position in list that the service should play; it starts at 0 and is overwritten from the
     * service when that service is already playing on reconnect.
     */
    private int index = 0;
    private MusicService mMusicService;
    private MusicPlayerConfig mMusicPlayerConfig;
    private ArrayList<MyMedia> list;
    /**
     * Created once by serviceConnection(), so bind and unbind use the same object.
     */
    private ServiceConnection mServiceConnection;
    /**
     * True from a successful onServiceConnected until onServiceDisconnected.
     */
    private boolean mIsBinding = false;
    private PhoneStateListener callStateListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered before the service is bound, so until then isPlaying() is false and a call
        // sends no toggle.
        listenCall();
        player = new MediaPlayer();
        // Must be set before generateMedia() runs below, which puts it into the list item.
        streamurl = "http://203.0.113.10:8220/;stream.mp3";

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        btPlay = findViewById(R.id.btPlay);
        seekBarVolume = findViewById(R.id.seekBarVolume);

        // Codes for background code
        final LinearLayout linear = findViewById(R.id.ll_background);
        linear.setBackgroundResource(R.drawable.background);
        // Button like button
        imvLikeButton = findViewById(R.id.imvLikeButton);
        // Fades from invisible to fully visible over 300 ms, and is started on every tapped view
        // in onClick.
        flashAnimation = new AlphaAnimation(0.0f, 1.0f);
        flashAnimation.setDuration(300);
        flashAnimation.setInterpolator(new LinearInterpolator()); // constant animation rate
        // Code for volume control
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Max volume
        seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Assign current music volume to Seek Bar
        seekBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Maps slider positions one to one onto stream volume steps: with a stream max of 15,
        // position 7 sets volume 7. Flag 0 changes the volume without showing the system volume
        // panel.
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // When User slides SeekBar
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Set music volume to the new level
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Persists online mode in preferences before the service is bound in onStart.
        mMusicPlayerConfig = new MusicPlayerConfig(this);
        mMusicPlayerConfig.setOnlinePlayer(true);
        list = new ArrayList<>();
        // The service receives this one-item list with index 0 when it first connects.
        list.add(generateMedia());

    }

    /**
     * Without a network, only a toast shows and the play label and service stay unchanged. Sharing
     * still works offline because its check sits outside the network branch.
     */
    public void onClick(View view) {
        view.startAnimation(flashAnimation);
        if (!isNetworkConnected()) {
            Toast.makeText(getApplicationContext(), "Please connect the Internet", Toast.LENGTH_LONG).show();
        } else {
            if (view == btPlay) {
                // Action to do play pause button clicked

                if (btPlay.getText().equals("PLAY")) {
                    btPlay.setText("STOP");
                } else {


                    btPlay.setText("PLAY");
                }
                // The label is flipped before the toggle is sent; playing() and paused() later set
                // it again from the service's reported state.
                onPlayPauseToggle();
            }
        }

        if (view == imvLikeButton) {
            shareApp();
        }

    }

    private void onPlayPauseToggle() {
        startService(new Intent(this, MusicService.class)
                .putExtra(MusicService.KEY_CODE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }


    /**
     * Counts any active network as connected, without checking that it can reach the stream.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    //intent for sharing app
    private void shareApp() {
        // Builds a Play Store link from this package name and offers it through the system
        // chooser.
        String packageName = getApplicationContext().getPackageName();
        String message = "Download it from "
                + "https://play.google.com/store/apps/details?id="
                + packageName;

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(share, "Sharing.."));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press sends the user to the home screen instead of finishing, so the
        // activity and its binding stay alive. Repeats from a held key fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(setIntent);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds on every start; BIND_AUTO_CREATE creates the service if needed, and the result
        // arrives in serviceConnection().
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, serviceConnection(), Context.BIND_AUTO_CREATE);
    }

    /**
     * Ringing and off-hook each send a toggle only while the service plays, so a call answered
     * after ringing pauses once and a call while stopped starts nothing.
     */
    private void listenCall() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING && isPlaying()) {
                    onPlayPauseToggle();
                }
                if (state == TelephonyManager.CALL_STATE_OFFHOOK && isPlaying()) {
                    onPlayPauseToggle();

                }
            }
        };
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private boolean isPlaying() {
        // False before the service connects or while the session has no playback state, so call
        // handling only pauses audio that is actually playing.
        return mMusicService != null && mMusicService.mediaSessionCompat().getController().getPlaybackState() != null
                && mMusicService.mediaSessionCompat().getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * Unregisters the call listener with LISTEN_NONE, unbinds with the same connection object used
     * in onStart, then releases the static player.
     */
    @Override
    protected void onDestroy() {
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        unbindService(serviceConnection());
        player.release();
        super.onDestroy();
    }

    /**
     * Builds the only playlist item from streamurl; the fields other than the title, the 0 and the
     * URL are left empty.
     */
    private MyMedia generateMedia() {
        return new MyMedia(
                "",
                "Lok Get Radio",
                0,
                streamurl,
                "", "", "");
    }

    /**
     * Returns one lazily created connection, because unbindService needs the same instance that
     * bindService received.
     */
    ServiceConnection serviceConnection() {
        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    MusicService.MusicServiceBinder binder = (MusicService.MusicServiceBinder) service;
                    mMusicService = binder.getService();
                    //set event callback a service and bind view to service
                    if (mMusicService != null) {
                        // Registers this activity for callbacks, then picks one of three cases. A
                        // null playback state means the service was never loaded, so it gets list
                        // at index plus created(). A loaded service on another item is reloaded
                        // the same way. One already playing the same item keeps playing, with
                        // index synced and duration tracking restarted. On a first launch index is
                        // 0 and the state is null, so the first branch runs.
                        mMusicService.setMusicServiceCallBack(MainActivity.this);
                        //load data the first time opening Activity, or return the data has been played before
                        if (mMusicService.mediaSessionCompat().getController().getPlaybackState() == null) {
                            mMusicService.setUpDataMusic(index, list);
                            mMusicService.created();

                        } else if (mMusicService.getIndexItemPlay() != index && index >= 0) {
                            mMusicService.setUpDataMusic(index, list);
                            mMusicService.created();
                        } else if (mMusicService.mediaSessionCompat().getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                            index = mMusicService.getIndexItemPlay();
                            mMusicService.startTrackDuration();
                        }

                        mIsBinding = true;
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mIsBinding = false;
                }
            };
        }


        return mServiceConnection;
    }

    /**
     * Only playing() and paused() react to the service, keeping the button label in step with
     * playback; the other callbacks do nothing.
     */
    @Override
    public void created() {

    }

    @Override
    public void changed(int index) {

    }

    @Override
    public void playing() {
        Log.e("Media player", "Play");
        btPlay.setText("STOP");
    }

    @Override
    public void paused() {
        Log.e("Media player", "Pause");
        btPlay.setText("PLAY");

    }

    @Override
    public void stopped() {

    }

    @Override
    public void destroyed() {

    }

    @Override
    public void onCurrentDurationTime(long progress) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onListPlayingCompleted() {

    }
}
