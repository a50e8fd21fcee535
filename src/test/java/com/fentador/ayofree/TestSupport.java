/*
 * Shared static helpers for the tests. Some launch activities after installing media info. Some
 * reach the app's preferences, its files directory and the main looper. The rest drive a
 * BoardView: they redraw it while the looper runs, and tap houses at positions read from its
 * private fields by reflection. The game helpers read the static GamePlay.ayoGame, so a game must
 * be opened first with openGame.
 */
package com.fentador.ayofree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Helpers the tests share. */
class TestSupport {
    /** Answers for every sound and video as a device's decoder would. */
    static void mediaInfo() {
        // Every data source reports a duration of 60000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. The tests read and preset the same MyPrefsFile.
        return app().getSharedPreferences("MyPrefsFile", 0);
    }

    static void idle(long millis) {
        // This advances the paused main looper's clock by the given time and runs every task due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static JSONObject readFile(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app().getFilesDir(), name).toPath())));
    }

    static JSONObject readFile(String name, int index) throws Exception {
        // This overload expects the file to hold a JSON array and returns the element at the given
        // index. A missing file or malformed JSON throws.
        return new JSONArray(new String(Files.readAllBytes(new File(app().getFilesDir(), name).toPath())))
                .getJSONObject(index);
    }

    static void writeFile(String name, Object json) throws Exception {
        // The object's toString is written, so a JSONObject or JSONArray gives JSON text, and any
        // existing file is replaced.
        Files.write(new File(app().getFilesDir(), name).toPath(), json.toString().getBytes());
    }

    static Menu openMenu() {
        mediaInfo();
        return Robolectric.buildActivity(Menu.class,
                new Intent().putExtra("from_notification", false)).setup().get();
    }

    static GamePlay openGame(String file) {
        mediaInfo();
        Intent intent = new Intent(app(), GamePlay.class).putExtra(Menu.EXTRA_GAME_FILE, file);
        return Robolectric.buildActivity(GamePlay.class, intent).setup().get();
    }

    /** Lets the game run for the given time, the screen redrawing the board as it would. */
    static void run(BoardView board, long millis) {
        // The board must already be laid out, because createBitmap throws for a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        // Each pass draws one frame and then idles 50 ms, so run(board, 120) draws at t = 0, 50
        // and 100, which is 3 frames and 150 ms.
        for (long t = 0; t < millis; t += 50) {
            board.draw(new Canvas(bitmap));
            idle(50);
        }
    }

    /** Runs the game until it waits for a move. */
    static void untilIdle(BoardView board) {
        // At most 600 passes of 50 ms each, which is 30 s of looper time, before giving up on the
        // game reaching the idle round state.
        for (int i = 0; i < 600 && GamePlay.ayoGame.roundState != AyoGame.ROUND_STATE_IDLE; i++) {
            run(board, 50);
        }
    }

    /** Taps the middle of a house where the board shows it. */
    static void tap(BoardView board, int house) throws Exception {
        Object position = ((Object[]) field(board, "SeedPositions"))[house];
        int half = (Integer) field(board, "mHouseSizeX") / 2;
        // The house size in X is halved and added to both coordinates, e.g. a house at (100, 200)
        // with mHouseSizeX 80 is tapped at (140, 240).
        float x = (Integer) field(position, "x") + half;
        float y = (Integer) field(position, "y") + half;
        // Only an ACTION_UP is sent, with no preceding ACTION_DOWN.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, and throws
        // NoSuchFieldException when the name is absent. setAccessible lets private fields be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
