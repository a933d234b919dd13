/*
 * Checks MusicPlayerConfig against a real Robolectric application. Defaults apply on first use: no
 * repeat, shuffle off, online player. Values saved through one instance are read back by a new
 * instance, which shows they live in the "music_config" shared preferences file (play mode under
 * "mode_play"), not in memory. getInstall is checked to hand back the same object on repeated
 * calls.
 */
package com.alvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvotor.app.service.MusicPlayerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsThenSavedValuesAcrossInstances() {
        MusicPlayerConfig config = new MusicPlayerConfig(context);
        assertEquals(MusicPlayerConfig.KEY_MEDIA_NO_REPEAT, config.getPlayMode());
        assertFalse(config.isShuffleEnable());
        assertTrue(config.isOnlinePlayer());

        config.savePlayMode(MusicPlayerConfig.KEY_MEDIA_REPEAT_ONE);
        config.setShuffleEnable(true);
        config.setOnlinePlayer(false);
        // A second instance proves the values went to storage, not to fields of the first
        // instance.
        MusicPlayerConfig again = new MusicPlayerConfig(context);
        assertEquals(MusicPlayerConfig.KEY_MEDIA_REPEAT_ONE, again.getPlayMode());
        assertTrue(again.isShuffleEnable());
        assertFalse(again.isOnlinePlayer());
        assertTrue(context.getSharedPreferences("music_config", Context.MODE_PRIVATE).contains("mode_play"));
    }

    @Test
    public void getInstallSharesOneInstance() {
        // Both calls use the same context, and assertSame demands identity, not just equal
        // settings.
        assertSame(MusicPlayerConfig.getInstall(context), MusicPlayerConfig.getInstall(context));
    }
}
