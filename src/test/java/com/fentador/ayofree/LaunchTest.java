/*
 * Launches `Main` once and follows it to the menu. The launch is expected to count itself under
 * "prompt_rate" and turn the "chat_notifi" flag off. After 2 s of main-looper time, `Main` should
 * have started the MENU action and be finishing. The test checks that this action resolves to
 * `Menu`, and that `Menu` opens on its top screen.
 */
package com.fentador.ayofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchCountsAndOpensMenu() {
        TestSupport.mediaInfo();
        // The flag is set to true first so the test can see `Main` clear it.
        RuntimeEnvironment.getApplication().getSharedPreferences("chat_notifi", 0).edit()
                .putBoolean("chat_notifi", true).commit();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // The count starts from the absent default of 0, so 1 shows exactly one launch was
        // counted.
        assertEquals(1, RuntimeEnvironment.getApplication()
                .getSharedPreferences("MyPrefsFile", 0).getInt("prompt_rate", 0));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("chat_notifi", 0)
                .getBoolean("chat_notifi", true));
        // Without advancing the clock past the delay, no next activity would have been started
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("android.intent.action.MENU", next.getAction());
        // `Main` starts the menu by action rather than by class, so the manifest must map that
        // action to `Menu`.
        assertEquals(Menu.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(next, 0).activityInfo.name);
        assertTrue(main.get().isFinishing());
        Menu menu = Robolectric.buildActivity(Menu.class, next).setup().get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.screen_top_menu).getVisibility());
    }
}
