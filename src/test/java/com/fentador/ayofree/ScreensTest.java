/*
 * Robolectric tests that drive the menu, demo and instructions screens by clicking their views and
 * pressing back. Each test launches its activity through TestSupport, which first installs the
 * media info that the players built during setup read. The tests check results in three places:
 * the shared preferences file, the shadow of the theme player, and the intents the activity
 * queued. Visibility and finishing state are checked after each step.
 */
package com.fentador.ayofree;

import static com.fentador.ayofree.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void optionsSwitchTheThemeMusic() {
        // openMenu installs the media info, then builds a Menu whose intent carries
        // from_notification set to false.
        Menu menu = openMenu();
        menu.findViewById(R.id.bt_options).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.screen_options).getVisibility());
        menu.findViewById(R.id.radio_soundoff).performClick();
        // The default passed to getBoolean is true, so this check passes only if the click
        // actually stored false, not just because the key is missing.
        assertFalse(prefs().getBoolean("sound", true));
        // Turning sound off leaves the theme player paused rather than stopped, and turning it on
        // again puts the same player back to STARTED.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(menu.theme).getState());
        menu.findViewById(R.id.radio_soundon).performClick();
        assertTrue(prefs().getBoolean("sound", false));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(menu.theme).getState());
    }

    @Test
    public void eighthLaunchAsksForARatingAndBackClosesPopupThenMenu() {
        // The count is stored before the Menu is built, so it is already in place when setup runs,
        // and the rating panel is visible straight after it.
        prefs().edit().putInt("prompt_rate", 8).commit();
        Menu menu = openMenu();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.screen_rate).getVisibility());
        menu.findViewById(R.id.bt_rate).performClick();
        // getNextStartedActivity removes the oldest queued intent, so each later call returns the
        // next activity started: here the store, then the Facebook link, then the Twitter link.
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://market.android.com/details?id=com.fentador.ayofree", store.getDataString());
        assertEquals(View.GONE, menu.findViewById(R.id.screen_rate).getVisibility());

        menu.findViewById(R.id.bt_facebook).performClick();
        assertTrue(shadowOf(menu).getNextStartedActivity().getDataString().contains("facebook.com"));
        menu.findViewById(R.id.bt_twitter).performClick();
        assertTrue(shadowOf(menu).getNextStartedActivity().getDataString().contains("twitter.com"));

        menu.findViewById(R.id.bt_one_player).performClick();
        // The first back only hides the one-player panel and the activity keeps running; the
        // second back finishes it.
        menu.onBackPressed();
        assertEquals(View.GONE, menu.findViewById(R.id.screen_oneplayer).getVisibility());
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void demoStopsAtItsPointsAndFallsBackToTheRules() {
        // The media info must be installed before Demo is built, because its VideoView gets its
        // player during setup.
        mediaInfo();
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        VideoView video = demo.findViewById(R.id.demo_vid);
        ShadowVideoView shadowVideo = shadowOf(video);
        String uri = shadowVideo.getVideoURIString();
        // The URI ends with the raw resource id, and its name is checked instead, e.g.
        // "com.fentador.ayofree:raw/demo" split on ':' gives "raw/demo".
        int videoId = Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1));
        assertEquals("raw/demo", demo.getResources().getResourceName(videoId).split(":")[1]);
        MediaPlayer player = MediaPlayer.create(demo, R.raw.demo);
        // The test fires the prepared listener itself with a player it built on the same resource,
        // then completes the seek that preparation starts.
        shadowVideo.getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeSeekCompleteListener();
        TextView position = demo.findViewById(R.id.seek_pos);
        // After the first seek the label shows point 1 of 9, and the video sits at 500 ms.
        assertEquals("1/9", position.getText().toString());
        assertEquals(500, video.getCurrentPosition());

        demo.findViewById(R.id.fwd_seek).performClick();
        // The forward step shows 2/9 once a second of looper time has passed. The backward step
        // shows 1/9 only after the seek-complete callback fires.
        idle(1000);
        assertEquals("2/9", position.getText().toString());
        demo.findViewById(R.id.bkw_seek).performClick();
        shadowOf(player).invokeSeekCompleteListener();
        assertEquals("1/9", position.getText().toString());

        demo.findViewById(R.id.text_ins).performClick();
        assertEquals("android.intent.action.INSTRUCTIONS", shadowOf(demo).getNextStartedActivity().getAction());
        demo.findViewById(R.id.demo_menu).performClick();
        assertTrue(demo.isFinishing());

        Demo broken = Robolectric.buildActivity(Demo.class).setup().get();
        // An error reported by the VideoView (what 1, extra 0) must open the rules screen and
        // close the demo.
        shadowOf((VideoView) broken.findViewById(R.id.demo_vid)).getOnErrorListener().onError(player, 1, 0);
        Intent rules = shadowOf(broken).getNextStartedActivity();
        // The intent is resolved through the package manager, so what is checked is the activity
        // it reaches, not the class named inside it.
        assertEquals(Instructions.class.getName(),
                app().getPackageManager().resolveActivity(rules, 0).activityInfo.name);
        assertTrue(broken.isFinishing());
    }

    @Test
    public void rulesShowTheirText() {
        mediaInfo();
        Instructions rules = Robolectric.buildActivity(Instructions.class).setup().get();
        TextView text = rules.findViewById(R.id.txtins);
        // Only the start of the rules text is compared.
        assertTrue(text.getText().toString().startsWith("The objective of this game"));
        rules.findViewById(R.id.back).performClick();
        assertTrue(rules.isFinishing());
    }
}
