/*
 * Plays a list of MyMedia items in an Android service through one MediaPlayer, mirroring state and
 * metadata to a MediaSessionCompat and a media-style foreground notification whose buttons send
 * key codes back to onStartCommand. A client binds, sets a MusicServiceCallBack and calls
 * setUpDataMusic with a list and index. created() prepares the current item asynchronously, and
 * onPrepared sets metadata and calls playing(). Next, previous, completion and list changes all
 * adjust mIndexItemPlay, pause, reset the shared player and call created() again in that order.
 * While playing, a Handler reports the position each second.
 */
package com.alvotor.app.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.alvotor.app.MyMedia;
import com.alvotor.app.R;
import com.alvotor.app.RandomUtil;
import com.alvotor.app.RemoteControlReceiver;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements MediaPlayerLifecycle so the same created, playing, paused, stopped and destroyed
 * steps can be run internally and then forwarded to the callback with matching names.
 */
public class MusicService extends Service implements MediaPlayerLifecycle {
    public static final String TAG = "MusicPlayerService";

    /**
     * Extra read by onStartCommand; its value is either a KeyEvent media key code or
     * KEY_EVENT_SEEK_TO.
     */
    public static final String KEY_CODE = "media_key_code";
    public static final String KEY_CODE_SEEK_TO = "media_seek_to";
    /**
     * Shares one switch with the handled KeyEvent codes in onStartCommand, so it must differ from
     * each of them or the switch would not compile.
     */
    public static final int KEY_EVENT_SEEK_TO = 113;


    /**
     * Stays null until setUpDataMusic stores a list; created() and setMetaData do nothing while it
     * is null or empty.
     */
    private ArrayList<MyMedia> mMusicItemArrayList;
    private MusicServiceCallBack mMusicServiceCallBack;

    private MusicPlayerConfig mMusicPlayerConfig;
    private MediaSessionCompat mMediaSessionCompat;
    private MediaMetadataCompat mMediaMetadataCompat;
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;

    /**
     * Indexes already played in the current shuffle cycle, filled by getShuffleIndex and cleared
     * when a cycle ends or setUpDataMusic sees a changed list.
     */
    private ArrayList<Integer> mListIndexShuffle;

    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
    private BroadcastReceiver mNoisyBroadcastReceiver;

    /**
     * Created anew in each created() call on the thread that runs it, so stopTrackDuration only
     * cancels runnables posted to the most recent one.
     */
    private Handler mDurationHandler;
    /**
     * True while a client is bound; the close key uses it to decide whether the service may stop
     * itself.
     */
    private boolean mIsBinding = false;
    /**
     * Guards registerReceiver and unregisterReceiver so each runs once per cycle, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean mIsRegisteredReceiver = false;

    private final IBinder mIBinder = new MusicServiceBinder();

    /**
     * -1 means no item is selected; created() and setMetaData require a value above -1, and
     * REPEAT_BACK sets it to -1 on purpose before calling next().
     */
    private int mIndexItemPlay = -1;

    /**
     * Returned from onBind so a client in the same process can call the service's public methods
     * directly.
     */
    public class MusicServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }


    private MusicPlayerConfig musicPlayerConfig() {
        if (mMusicPlayerConfig == null) {
            mMusicPlayerConfig = new MusicPlayerConfig(getApplicationContext());
        }
        return mMusicPlayerConfig;
    }


    private ArrayList<Integer> listIndexShuffle() {
        if (mListIndexShuffle == null) {
            mListIndexShuffle = new ArrayList<>();
        }
        return mListIndexShuffle;
    }


    /**
     * The listener ignores focus changes; it is cached so abandonAudioFocus receives the same
     * instance that requestAudioFocus registered.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener() {
        if (mOnAudioFocusChangeListener == null) {
            mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };
        }
        return mOnAudioFocusChangeListener;
    }

    /**
     * Pauses playback on ACTION_AUDIO_BECOMING_NOISY; one cached instance lets unregisterReceiver
     * match the object that was registered.
     */
    private BroadcastReceiver noisyBroadcastReceiver() {
        if (mNoisyBroadcastReceiver == null ) {
            mNoisyBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    paused();
                }
            };
        }
        return mNoisyBroadcastReceiver;
    }


    /**
     * Built once; the ComponentName routes media buttons to RemoteControlReceiver, and the flags
     * let the session receive media button and transport control events.
     */
    public MediaSessionCompat mediaSessionCompat() {
        if (mMediaSessionCompat == null) {
            ComponentName mediaButtonReceiverComponent =
                    new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
            mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "MusicPlayerService",
                    mediaButtonReceiverComponent,
                    null);
            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }
        return mMediaSessionCompat;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        // Cleared in onUnbind and set again in onRebind.
        mIsBinding = true;
        return mIBinder;
    }


    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        this.mIsBinding = true;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        mIsBinding = false;
        // Returning true makes the system call onRebind, not onBind, when a client binds again,
        // which is why onRebind also sets mIsBinding.
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Handles key codes sent by the notification actions and other intents; any intent without
     * KEY_CODE only keeps the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(KEY_CODE)) {
            int keyEvent = intent.getIntExtra(KEY_CODE, -1);
            switch (keyEvent) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Before created() has run there is no playback state; created() makes the
                    // player only when a list and index are set, and with no player there is
                    // nothing to play or pause.
                    if (mediaSessionCompat().getController().getPlaybackState() == null) {
                        created();
                    }
                    if (mMediaPlayer == null) {
                        break;
                    }
                    // Any state other than STATE_PLAYING, including the initial STATE_PAUSED set
                    // by created(), leads to playing().
                    if (mediaSessionCompat().getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                        paused();
                    } else {
                        playing();

                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    stopped();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    next();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    previous();
                    break;

                case KeyEvent.KEYCODE_MEDIA_CLOSE:
                    Log.d("mIsBinding", "mIsBinding : " + mIsBinding);
                    // A bound client keeps the service alive, so only playback stops; with no
                    // client the player and session are released and the service stops itself.
                    if (mIsBinding) {
                        stopped();
                    } else {
                        stopped();
                        destroyed();
                        stopSelf();
                    }
                    break;
                case KEY_EVENT_SEEK_TO:
                    if (intent.hasExtra(KEY_CODE_SEEK_TO)) {
                        int seekToPosition = intent.getIntExtra(KEY_CODE_SEEK_TO, -1);
                        // -1 is the default for a missing extra, so it is treated as no seek
                        // request.
                        if (seekToPosition != -1) {
                            seekTo(seekToPosition);
                        }
                    }
                    break;
            }
        }

        // won't be destroyed until we call stopSelf();
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");

        // The receiver and progress ticks are removed before destroyed() releases the player they
        // refer to.
        unRegisterNoisyBroadcastReceiver();
        stopTrackDuration();
        destroyed();
        super.onDestroy();
    }


    @Override
    public void changed(int index) {

    }

    /*
* Initializing the service
* */
    @Override
    public void created() {
        Log.e(TAG, "created");

        // Without a list and a selected index there is nothing to load, so the call does nothing
        // and no player is made.
        if (mMusicItemArrayList != null && mMusicItemArrayList.size() > 0 && mIndexItemPlay > -1) {

            // callback for changed index item
            mMusicServiceCallBack.changed(mIndexItemPlay);

            // listen media
            if (mMediaPlayer == null)
                mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                // Online items pass the URL string straight to setDataSource; local items are
                // parsed into a Uri and resolved through this Context.
                if (musicPlayerConfig() != null && musicPlayerConfig().isOnlinePlayer()) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setDataSource(mMusicItemArrayList.get(mIndexItemPlay).getUrl());
                } else {
                    mMediaPlayer.setDataSource(this, Uri.parse(mMusicItemArrayList.get(mIndexItemPlay).getUrl()));
                }

                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        Log.e(TAG, "onPrepared");
                        setMetaData();
                        playing();
                    }
                });
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage());
                e.printStackTrace();
            }
            // Buffering percentages are forwarded unchanged to the callback when one is set.
            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    if (mMusicServiceCallBack != null) {
                        mMusicServiceCallBack.onBufferingUpdate(mediaPlayer, percent);
                    }
                }
            });
            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    return false;
                }
            });
            // seekTo stops the progress ticks, and they resume here once the player reports the
            // seek finished.
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    Log.d(TAG, "seekTo : onSeekComplete");
                    startTrackDuration();
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onMediaPlayerComplete();
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener and the play-mode logic is not run for a failed item.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return true;
                }
            });

            //register receiver for remote control
            mediaSessionCompat();

            // Metadata reads getDuration() here, before preparation completes; onPrepared sets it
            // again with the real track length.
            setMetaData();
            // Playback stays paused until preparation ends; onPrepared then calls playing(), which
            // replaces this state with STATE_PLAYING.
            setState(PlaybackStateCompat.STATE_PAUSED, 0f);

            mDurationHandler = new Handler();

            if (mMusicServiceCallBack != null) {
                mMusicServiceCallBack.created();
            }
        }
    }

    /*
* Starts playback of the current media
* */
    @Override
    public void playing() {
        Log.e(TAG, "playing");

        // Starts the player, then resumes progress ticks, requests audio focus, activates the
        // session, listens for noisy audio and posts the foreground notification with a pause
        // button.
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        startTrackDuration();
        requestAudioFocus();
        mediaSessionCompat().setActive(true);

        registerNoisyBroadcastReceiver();
        setState(PlaybackStateCompat.STATE_PLAYING, 1f);
        startForeGround();

        if (mMusicServiceCallBack != null) {
            mMusicServiceCallBack.playing();
        }
    }

    public void seekTo(int timeMilis) {
        Log.e(TAG, "seek to");
        // Ticks stop so no position is reported mid-seek; onSeekComplete starts them again.
        if (mMediaPlayer != null) {
            stopTrackDuration();
            Log.d(TAG, "seekTo : stopTrackDuration");
            mMediaPlayer.seekTo(timeMilis);
        }
    }

    /*
* Pausing the MediaSession operator, but we can restart normal
* by playing the process.
* */
    @Override
    public void paused() {
        Log.e(TAG, "paused");
        // Pause media player and cancel the 'foreground service' state.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        unRegisterNoisyBroadcastReceiver();
        // Speed 0f is passed for a paused state and 1f for playing; the position is always
        // reported as 0.
        setState(PlaybackStateCompat.STATE_PAUSED, 0f);
        // Keeps the notification but lets it be dismissed, showing a play button instead of pause.
        stopForeGround(false);

        if (mMusicServiceCallBack != null) {
            mMusicServiceCallBack.paused();
        }
        stopTrackDuration();
    }

    /*
* Pauses playback, abandons audio focus, deactivates the
* MediaSession and removes the notification.
* */
    @Override
    public void stopped() {
        Log.e(TAG, "stopped");

        // Does what paused() does but also abandons audio focus, deactivates the session and
        // removes the notification; the callback still receives paused(), as there is no separate
        // stopped event.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        unRegisterNoisyBroadcastReceiver();
        setState(PlaybackStateCompat.STATE_PAUSED, 0f);
        stopAudioFocus();
        if (mediaSessionCompat().isActive()) {
            mediaSessionCompat().setActive(false);
        }
        stopForeGround(true);
        stopTrackDuration();

        if (mMusicServiceCallBack != null) {
            mMusicServiceCallBack.paused();
        }
    }

    /*
* Releases the media player and the MediaSession.
* */
    @Override
    public void destroyed() {
        Log.e(TAG, "destroyed");

        // Any exception during release is printed and not rethrown, so onDestroy can still reach
        // super.onDestroy().
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mediaSessionCompat().release();

            if (mMusicServiceCallBack != null) {
                mMusicServiceCallBack.destroyed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
   * Handling playing the previous item.
   *
   * */
    private void previous() {
        Log.e(TAG, "play previous");

        // Before created() has made a player there is no item to step back from.
        if (mMediaPlayer == null) {
            return;
        }
        // At index 0 the index stays 0, so the first item restarts.
        if (mIndexItemPlay > 0) {
            mIndexItemPlay--;
        }
        // Pause, reset and created() run in this order: pausing stops ticks and the receiver,
        // reset returns the player to idle, and created() loads the item at the new index.
        paused();
        mMediaPlayer.reset();
        created();
    }


    /*
* Handling playing the next item.
* */
    private void next() {
        Log.e(TAG, "play next");

        if (mMusicItemArrayList != null && mMusicItemArrayList.size() > 0) {
            // At the last index the index is not raised, so the last item is loaded again.
            if (mIndexItemPlay < mMusicItemArrayList.size() - 1) {
                mIndexItemPlay++;
            }
            paused();
            mMediaPlayer.reset();
            created();
        }
    }

    private void requestAudioFocus() {
        // The AudioManager is kept in a field so stopAudioFocus can abandon focus with it later.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(onAudioFocusChangeListener(), AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /*
* Collect the metadata of the current song and displays it on
* the remote controller. User can get information through remote.
* */
    private void setMetaData() {
        // Uses the same guard as created() so get(mIndexItemPlay) has an item to read.
        if (mMusicItemArrayList != null && mMusicItemArrayList.size() > 0 && mIndexItemPlay > -1) {
            MyMedia myMedia = mMusicItemArrayList.get(mIndexItemPlay);
            Bitmap iconImageBitmap;
            if (musicPlayerConfig().isOnlinePlayer()) {
                iconImageBitmap = MediaStyleHelper.loadImageArtistOnline(myMedia.getImage());
            } else {
                iconImageBitmap = MediaStyleHelper.loadImageArtist(myMedia.getImage());
            }
            // When no artwork loads, the app's background drawable is used as album art.
            if (iconImageBitmap == null) {
                iconImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
            }
            mMediaMetadataCompat =
                    new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, myMedia.getArtist())
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, myMedia.getAlbum())
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, myMedia.getTitle())
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mMediaPlayer.getDuration())
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, iconImageBitmap)
                            .build();
            mediaSessionCompat().setMetadata(mMediaMetadataCompat);
        }
    }


    /*
* Provides state for remote controller which playback state is
* changing and displays.
* */
    private void setState(int state, float speed) {
        // Only ACTION_PLAY_PAUSE is advertised, so controllers reading this state see play and
        // pause as the supported action.
        mediaSessionCompat().setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, 0L,
                        speed)
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .build());
    }


    /**
     * Build notification and start run & update ui
     */
    private void startForeGround() {
        // Notification id 1 is shared with stopForeGround, so each call replaces the same
        // notification.
        NotificationCompat.Builder notificationBuilder = setupNotification(false);
        Notification notification = notificationBuilder.build();
        startForeground(1, notification);
    }


    /**
     * Detach notification and set state stop foreground
     * @param removeNotification true removes the notification; false keeps it with a play button.
     */
    private void stopForeGround(boolean removeNotification) {
        // true removes the notification with the foreground state; false re-posts it with a play
        // button before leaving the foreground.
        if (removeNotification) {
            stopForeground(true);
        } else {
            Notification notification = setupNotification(true).build();
            // Posting through startForeground replaces the pause-button notification, and
            // stopForeground(false) then detaches it while leaving it on screen.
            startForeground(1, notification);
            stopForeground(false);
        }
    }


    /*
* Builds notification
* */
    private NotificationCompat.Builder setupNotification(boolean isPaused) {
        Log.e(TAG, "update index notification " + mIndexItemPlay);


        // The content intent is built from the current list and index.
        final NotificationCompat.Builder builder = MediaStyleHelper.from(getApplicationContext(),
                mediaSessionCompat(), MediaStyleHelper.getContentPendingIntent(getApplicationContext(), mMusicItemArrayList, mIndexItemPlay));
        builder
                .setSmallIcon(R.drawable.ic_launcher)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.blue))
                .addAction(new android.support.v4.app.NotificationCompat.Action(R.drawable.ic_skip_previous_white_24px,
                        getString(R.string.action_play_previous),
                        MediaStyleHelper.getActionIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        // Actions are added as previous, play-or-pause, next; the compact view indexes 0, 1 and 2
        // refer to these three in that order.
        if (isPaused) {
            builder.addAction(new android.support.v4.app.NotificationCompat.Action(R.drawable.ic_play_arrow_white_24px,
                    getString(R.string.action_play),
                    MediaStyleHelper.getActionIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        } else {
            builder.addAction(new android.support.v4.app.NotificationCompat.Action(R.drawable.ic_pause_white_24px,
                    getString(R.string.action_pause),
                    MediaStyleHelper.getActionIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        }
        builder.addAction(new android.support.v4.app.NotificationCompat.Action(R.drawable.ic_skip_next_white_24px,
                getString(R.string.action_play_next),
                MediaStyleHelper.getActionIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT)));

        // before Lollipop the media style gets an explicit cancel button
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setStyle(new NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSessionCompat().getSessionToken())
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(MediaStyleHelper.getActionIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_CLOSE)));
        } else {
            builder.setStyle(new NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSessionCompat().getSessionToken()));
        }
        return builder;
    }


    private void stopAudioFocus() {
        // The field is null until requestAudioFocus has run once, so there is nothing to abandon
        // before that.
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(onAudioFocusChangeListener());
        }
    }


    /**
     * Registered only while playing; paused() and stopped() unregister it.
     */
    private void registerNoisyBroadcastReceiver() {
        // Pause the playback
        if (!mIsRegisteredReceiver) {
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(noisyBroadcastReceiver(), filter);
            mIsRegisteredReceiver = true;
        }
    }

    private void unRegisterNoisyBroadcastReceiver() {
        if (mIsRegisteredReceiver) {
            unregisterReceiver(noisyBroadcastReceiver());
            mIsRegisteredReceiver = false;
        }
    }

    public MusicServiceCallBack getMusicServiceCallBack() {
        return mMusicServiceCallBack;
    }

    public void setMusicServiceCallBack(MusicServiceCallBack musicServiceCallBack) {
        mMusicServiceCallBack = musicServiceCallBack;
    }


    public MediaMetadataCompat getMediaMetadataCompat() {
        return mMediaMetadataCompat;
    }

    // tracking duration
    public void startTrackDuration() {
        mDurationHandler.postDelayed(mDurationRunnable, 1000);
    }

    public void stopTrackDuration() {
        if (mDurationHandler != null) {
            mDurationHandler.removeCallbacks(mDurationRunnable);
        }
    }


    /**
     * Example: old list A,B,C and new list A,B,D leave oldOnlyMedia [C] and newOnlyMedia [D]; when
     * C and D have different ids the list counts as changed and playback restarts at indexPlay.
     */
    public void setUpDataMusic(int indexPlay, ArrayList<MyMedia> myMedias) {

        // The first call only stores the list and index without starting playback; if myMedias is
        // null or empty here, later calls still take this branch.
        if(mMusicItemArrayList == null || mMusicItemArrayList.isEmpty()) {
            mIndexItemPlay = indexPlay;
            mMusicItemArrayList = myMedias;
        }else if (mMusicItemArrayList.size() > 0 && myMedias != null) {
            ArrayList<MyMedia> oldOnlyMedia = new ArrayList<>(mMusicItemArrayList);
            ArrayList<MyMedia> newOnlyMedia = new ArrayList<>(myMedias);
            // removeAll relies on MyMedia equality: what is left are items only in the old list
            // (oldOnlyMedia) and only in the new list (newOnlyMedia). Equal leftovers by id mean the
            // lists differ only in objects that compare unequal but share ids.
            oldOnlyMedia.removeAll(myMedias);
            newOnlyMedia.removeAll(mMusicItemArrayList);
            // oldOnlyMedia and newOnlyMedia are copies, so isDataListChanged may remove entries
            // from them without touching either list.
            boolean isDataChange = isDataListChanged(oldOnlyMedia, newOnlyMedia);
            Log.e(TAG, "isDataListChanged : " + isDataChange);
            // A changed list resets the played history and rebuilds the player from indexPlay; an
            // unchanged list only restarts, in the caller's order, when the index moved.
            if (isDataChange) {
                mIndexItemPlay = indexPlay;
                listIndexShuffle().clear();
                // stopped() runs before the list is swapped and the player reset, so the
                // notification and session stop before created() loads the new list.
                stopped();
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                }
                mMusicItemArrayList = myMedias;
                created();
            } else {
                if (indexPlay != mIndexItemPlay) {
                    mIndexItemPlay = indexPlay;
                    mMusicItemArrayList = myMedias;
                    stopped();
                    if (mMediaPlayer != null) {
                        mMediaPlayer.reset();
                    }
                    created();
                }
            }
        }
    }


    /**
     * Returns true when the leftover lists differ in size or any old entry finds no new entry with
     * the same id. Example: old ids [1,1], new ids [1,2]: i=0 matches j=0 and removes it, leaving
     * [2]; i=1 finds no match, so equalsSize 1 is not 2 and the result is true.
     */
    private boolean isDataListChanged(ArrayList<MyMedia> oldOnlyMedia, ArrayList<MyMedia> newOnlyMedia) {

        Log.e(TAG, "isDataListChanged temp1 " + oldOnlyMedia.size() + " temp2 " + newOnlyMedia.size());
        boolean isChanged = false;
        if (oldOnlyMedia.size() != newOnlyMedia.size()) {
            isChanged = true;
        } else {
            int equalsSize = 0;
            for (int i = 0; i < oldOnlyMedia.size(); i++) {
                for (int j = 0; j < newOnlyMedia.size(); j++) {
                    // Matching is by id, not by MyMedia equality; each matched entry is removed
                    // from newOnlyMedia so a duplicate id on one side can pair with only one entry on
                    // the other.
                    if (oldOnlyMedia.get(i).getId().equals(newOnlyMedia.get(j).getId())) {
                        equalsSize++;
                        newOnlyMedia.remove(j);
                        break;
                    }
                }
            }
            if (equalsSize != oldOnlyMedia.size()) {
                isChanged = true;
            }
        }
        return isChanged;
    }


    /**
     * Stops rescheduling itself once the player is not playing or no callback is set, so it must
     * be started again through startTrackDuration.
     */
    private Runnable mDurationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mMusicServiceCallBack != null) {
                if (mMediaPlayer.isPlaying()) {
                    long currentDuration = mMediaPlayer.getCurrentPosition();
                    mMusicServiceCallBack.onCurrentDurationTime(currentDuration);
                    mDurationHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Picks what plays after a track ends, based on the play mode stored in MusicPlayerConfig.
     */
    private void onMediaPlayerComplete() {
        Log.d(TAG, "onMediaPlayerComplete");
        // support play mode
        switch (musicPlayerConfig().getPlayMode()) {
            case MusicPlayerConfig.KEY_MEDIA_REPEAT_ONE:
                // Acts only when looping is off: it turns looping on and reloads the same index
                // through created().
                if (!mMediaPlayer.isLooping()) {
                    mMediaPlayer.setLooping(true);
                    paused();
                    mMediaPlayer.reset();
                    created();
                }
                break;
            case MusicPlayerConfig.KEY_MEDIA_REPEAT_BACK:
                /***
                 * shuffle play list: we use algorithm to play all items music in list, without look back to the item we has been played last session.
                 * ex:  if we have list 10 music player, we save array index play item,
                 * we delete the index of arrayMusic played with array sample,
                 * when arrayIndexPlayed.size == arrayMusic.size , we clear array index
                 * start to play again./..
                 */
                if (mMediaPlayer != null && mMediaPlayer.isLooping()) {
                    mMediaPlayer.setLooping(false);
                }
                if (musicPlayerConfig().isShuffleEnable()) {
                    Log.d(TAG, "shuffle enable : true");
                    // A -1 from getShuffleIndex means a full cycle ended, so any random index
                    // starts the next cycle.
                    mIndexItemPlay = getShuffleIndex();
                    if (mIndexItemPlay == -1) {
                        mIndexItemPlay = RandomUtil.randInt(0, mMusicItemArrayList.size() - 1) ;
                    }
                    // start play media with new index shuffle
                    paused();
                    mMediaPlayer.reset();
                    created();
                } else {
                    Log.d(TAG, "shuffle enable : false");
                    if (mIndexItemPlay < mMusicItemArrayList.size() - 1) {
                        next();
                    } else {
                        // Setting -1 lets next() raise the index to 0. Example: with 3 items and
                        // index 2, the index becomes -1, then next() moves it to 0 and the list
                        // wraps.
                        mIndexItemPlay = -1;
                        next();
                    }
                }
                break;
            case MusicPlayerConfig.KEY_MEDIA_NO_REPEAT:
                if (mMediaPlayer != null && mMediaPlayer.isLooping()) {
                    mMediaPlayer.setLooping(false);
                }
                // A single-item list plays once and stops, with no further callback.
                if (mMusicItemArrayList.size() > 1) {
                    if (musicPlayerConfig().isShuffleEnable()) {
                        Log.d(TAG, "shuffle enable : true");
                        mIndexItemPlay = getShuffleIndex();
                        // A -1 here means every item was played in this cycle, so the callback
                        // hears the list finished instead of a new track starting.
                        if (mIndexItemPlay != -1) {
                            // start play media with new index shuffle
                            paused();
                            mMediaPlayer.reset();
                            created();
                        }else {
                            if (mMusicServiceCallBack != null) {
                                mMusicServiceCallBack.onListPlayingCompleted();
                            }
                        }
                    } else {
                        // Only the last index reports completion; any earlier index moves on with
                        // next().
                        if (mIndexItemPlay < mMusicItemArrayList.size() -1) {
                            next();
                        }else {
                            if (mMusicServiceCallBack != null) {
                                mMusicServiceCallBack.onListPlayingCompleted();
                            }
                        }
                    }
                }
                break;
        }
    }


    // callback music service
    public interface MusicServiceCallBack extends MediaPlayerLifecycle {

        void onBufferingUpdate(MediaPlayer mediaPlayer, int percent);

        void onCurrentDurationTime(long currentDuration);

        void onListPlayingCompleted();
    }


    /**
     * Adds the current index to the history before choosing. Example with 3 items starting at 0:
     * history [0], pick 2; then [0,2], pick 1; then [0,1,2] fills the list, clears the history and
     * returns -1.
     */
    private int getShuffleIndex() {
        listIndexShuffle().add(mIndexItemPlay);
        Log.d(TAG, "listIndexShuffle size : " + listIndexShuffle().size());
        // Once the history holds as many indexes as the list has items, the history is cleared and
        // -1 is returned so the caller restarts the cycle.
        if (listIndexShuffle().size() == mMusicItemArrayList.size()) {
            listIndexShuffle().clear();
            return -1;
        }
        int newShuffleIndex;
        do {
            // The loop exits only on an index of the list not yet in the shuffle history.
            newShuffleIndex = RandomUtil.randInt(0, mMusicItemArrayList.size() - 1);
            Log.d(TAG, "looping get index shuffle :" + newShuffleIndex);
        } while (listIndexShuffle().contains(newShuffleIndex));
        return newShuffleIndex;
    }

    public int getIndexItemPlay() {
        return mIndexItemPlay;
    }

}
