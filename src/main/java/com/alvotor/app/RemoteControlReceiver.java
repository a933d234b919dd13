/*
 * Turns media-button broadcasts into start-service commands for MusicService. Only
 * ACTION_MEDIA_BUTTON intents carrying a key-down event are used. Of those, only next, previous,
 * close, play/pause and stop reach the service, each sent as the KEY_CODE extra holding the key
 * code.
 */
package com.alvotor.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaButtonReceiver;
import android.view.KeyEvent;

import com.alvotor.app.service.MusicService;

public class RemoteControlReceiver extends MediaButtonReceiver {

    /**
     * Replaces the library receiver's handling entirely, since super.onReceive is never called.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (event != null) {
            // A button press arrives as a down event and an up event, so acting on down alone
            // sends one command per press.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Any other key code, such as KEYCODE_MEDIA_PLAY, is dropped without reaching the
                // service.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        context.startService(new Intent(context, MusicService.class)
                                .putExtra(MusicService.KEY_CODE, event.getKeyCode()));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        context.startService(new Intent(context, MusicService.class)
                                .putExtra(MusicService.KEY_CODE, event.getKeyCode()));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_CLOSE:
                        context.startService(new Intent(context, MusicService.class)
                                .putExtra(MusicService.KEY_CODE, event.getKeyCode()));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        context.startService(new Intent(context, MusicService.class)
                                .putExtra(MusicService.KEY_CODE, event.getKeyCode()));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        context.startService(new Intent(context, MusicService.class)
                                .putExtra(MusicService.KEY_CODE, event.getKeyCode()));
                        break;
                }
            }
        }
    }
}
