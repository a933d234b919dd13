/*
 * Builds the pieces of a media notification. These are a builder filled from a media session's
 * metadata, broadcast PendingIntents that send media-button key events back into this app, and an
 * activity PendingIntent that reopens MainActivity with the playlist. It also loads artist images,
 * either from a local file path or by downloading a URL.
 */
package com.alvotor.app.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;
import android.view.KeyEvent;

import com.alvotor.app.MainActivity;
import com.alvotor.app.MyMedia;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class MediaStyleHelper {
    /**
     * Expects the session to already hold metadata, because the title, subtitle, description and
     * large icon all come from its description. The builder is returned rather than a
     * notification, leaving actions and style to the caller.
     */
    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession, PendingIntent pendingIntent) {

        MediaControllerCompat controllerCompat = mediaSession.getController();
        MediaMetadataCompat mediaMetadataCompat = controllerCompat.getMetadata();
        MediaDescriptionCompat mediaDescriptionCompat = mediaMetadataCompat.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(mediaDescriptionCompat.getTitle())
                .setContentText(mediaDescriptionCompat.getSubtitle())
                .setSubText(mediaDescriptionCompat.getDescription())
                .setLargeIcon(mediaDescriptionCompat.getIconBitmap())
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(getActionIntent(context, KeyEvent.KEYCODE_MEDIA_CLOSE))
                .build();
        return builder;
    }

    /**
     * The key code doubles as the request code, so each key gets its own PendingIntent. Play/pause
     * and close yield two separate intents, whereas a shared code with FLAG_UPDATE_CURRENT would
     * leave both carrying the last key event.
     */
    public static PendingIntent getActionIntent(Context context, int mediaKeyEvent) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // setPackage keeps the broadcast within this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, mediaKeyEvent));
        return PendingIntent.getBroadcast(context, mediaKeyEvent, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getContentPendingIntent(Context context, ArrayList<MyMedia> list,
                                                        int index) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("index", index);
        intent.putParcelableArrayListExtra("data", list);
        // Request code 0 is fixed, so every call updates the same PendingIntent's extras to the
        // latest index and list.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Bitmap loadImageArtist(String uriPath) {
        // Returns null when the file is missing or can't be decoded.
        return BitmapFactory.decodeFile(uriPath);
    }

    /**
     * Downloads on an AsyncTask, but get() blocks the calling thread until the download ends.
     * Returns null on I/O failure, interruption or execution error.
     */
    public static Bitmap loadImageArtistOnline(String urlImage) {
        Bitmap bitmap = null;
        try {
            bitmap = new AsyncTask<Object, Object, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Object... params) {
                    try (InputStream inputStream = new URL(urlImage).openStream()) {
                        return BitmapFactory.decodeStream(inputStream);
                    } catch (IOException e) {
                        return null;
                    }
                }
            }.execute().get();


        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
