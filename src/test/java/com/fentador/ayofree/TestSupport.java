package com.fentador.ayofree;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Helpers the tests share. */
class TestSupport {
    /** Answers for every sound and video as a device's decoder would. */
    static void mediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
}
