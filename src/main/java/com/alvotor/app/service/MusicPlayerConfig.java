/*
 * Stores player settings in the private SharedPreferences file music_config: repeat mode, online
 * or offline playback, and shuffle. Every instance reads and writes that same file, so a value
 * saved through one is seen through any other. getInstall also keeps one lazily created shared
 * instance. Writes use apply(), which updates memory at once and saves to disk in the background.
 */
package com.alvotor.app.service;

import android.content.Context;
import android.content.SharedPreferences;

public class MusicPlayerConfig {

    /**
     * Repeat-mode values that savePlayMode stores under mode_play.
     */
    public static final int KEY_MEDIA_REPEAT_ONE = 11;
    public static final int KEY_MEDIA_REPEAT_BACK = 12;
    public static final int KEY_MEDIA_NO_REPEAT = 13;

    public static final String KEY_MEDIA_ON_LINE = "on_line_mode";
    public static final String KEY_MEDIA_OFF_LINE = "off_line_mode";

    public interface OfflineContract {
        String TYPE = "type_offline";
        int OFFLINE_FOLDER = 1;
        int OFFLINE_DOWNLOAD = 2;
    }

    public static MusicPlayerConfig config;
    private final SharedPreferences mSharedPreferences;
    private boolean isOnlinePlayer = true;

    public MusicPlayerConfig(Context context) {
        mSharedPreferences = context.getSharedPreferences("music_config", Context.MODE_PRIVATE);
    }

    public static MusicPlayerConfig getInstall(Context context) {
        if (config == null) {
            config = new MusicPlayerConfig(context);
        }
        return config;
    }

    public void savePlayMode(int type) {
        mSharedPreferences.edit().putInt("mode_play", type).apply();
    }

    public int getPlayMode() {
        // Falls back to no-repeat when no mode was saved.
        return mSharedPreferences.getInt("mode_play", KEY_MEDIA_NO_REPEAT);
    }

    public boolean isOnlinePlayer() {
        // Defaults to online when nothing was saved.
        return mSharedPreferences.getBoolean("type_player", true);
    }

    public void setOnlinePlayer(boolean onlinePlayer) {
        mSharedPreferences.edit().putBoolean("type_player", onlinePlayer).apply();
    }


    public boolean isShuffleEnable() {
        return mSharedPreferences.getBoolean("shuffle_enable", false);
    }

    public void setShuffleEnable(boolean shuffleEnable) {
        mSharedPreferences.edit().putBoolean("shuffle_enable", shuffleEnable).apply();
    }

}
