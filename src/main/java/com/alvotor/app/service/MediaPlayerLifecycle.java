package com.alvotor.app.service;

/**
 * Callbacks the music service uses to report player state changes to its listener.
 */
public interface MediaPlayerLifecycle {

    //mediaplayer created
    void created();

    //mediaplayer changed data source
    void changed(int index);

    //mediaplayer start playing
    void playing();

    void paused(); // mediaplayer paused

    void stopped(); // mediaplayer stopped

    //mediaplayer has stopped and released for now
    void destroyed();
}
