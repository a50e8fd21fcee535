/*
 * Robolectric tests that play local games end to end through the `TestSupport` helpers. Each test
 * starts a game from `Menu` and takes the game file name from the started intent's
 * `EXTRA_GAME_FILE`. It checks the saved JSON, then opens `GamePlay` on that file. Taps on the
 * `BoardView` houses are checked against the static `GamePlay.ayoGame`, which every opened game
 * replaces. So its board is read only after the `openGame` that matters and must be cloned before
 * a move changes it.
 */
package com.fentador.ayofree;

import static com.fentador.ayofree.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * The board's status text is read from its private `messageText` field, since the turn and
     * refusal messages are asserted through it.
     */
    private static String message(BoardView board) throws Exception {
        return (String) field(board, "messageText");
    }

    @Test
    public void gameAgainstTheComputer() throws Exception {
        Menu menu = openMenu();
        menu.findViewById(R.id.bt_one_player).performClick();
        ((EditText) menu.findViewById(R.id.et_one_plyer_name)).setText("Ada");
        menu.findViewById(R.id.radio_hard).performClick();
        menu.findViewById(R.id.radio_computer).performClick();
        menu.findViewById(R.id.bt_onep_play).performClick();
        // `Menu` names game files with the "active_" prefix; the active-games list in a later test
        // reads files named that way.
        String file = shadowOf(menu).getNextStartedActivity().getStringExtra(Menu.EXTRA_GAME_FILE);
        assertTrue(file.startsWith("active_"));
        JSONObject game = readFile(file);
        assertEquals("Ada", game.getString("my_name"));
        assertEquals("Computer-H", game.getString("opp_name"));
        // The hard setting is saved as `diff` 3, and the opponent gets the name "Computer-H".
        assertEquals(3, game.getInt("diff"));
        // With `current_player` 1 the computer moves first; the board check after `untilIdle`
        // depends on this.
        assertEquals(1, game.getInt("current_player"));

        GamePlay play = openGame(file);
        AyoGame ayo = GamePlay.ayoGame;
        BoardView board = play.board;
        // The size and position are captured before two layouts that each swap width and height.
        // Turning twice must restore the same fit.
        Object boardWidth = field(board, "mBoardSizeX"), boardTop = field(board, "mBoardCoordY");
        board.layout(0, 0, board.getHeight(), board.getWidth());
        board.layout(0, 0, board.getHeight(), board.getWidth());
        assertEquals("the board fits as before after turning twice", boardWidth, field(board, "mBoardSizeX"));
        assertEquals(boardTop, field(board, "mBoardCoordY"));
        untilIdle(play.board);
        // A fresh board holds 4 seeds in each of 12 houses. Counting the houses still at 4 and
        // multiplying by 4 gives 48 only if no house changed, so any other value means the
        // computer sowed.
        assertNotEquals("the computer moved", 48, Arrays.stream(ayo.content).filter(c -> c == 4).count() * 4);
        assertEquals("Ada's turn", message(play.board));
        // The board is cloned because `content` is changed in place by the move.
        int[] before = ayo.content.clone();
        int house = 0;
        while (ayo.content[house] == 0) house++;
        tap(play.board, house);
        assertFalse(Arrays.equals(before, ayo.content));
    }

    @Test
    public void emptyNameStartsNothing() {
        Menu menu = openMenu();
        menu.findViewById(R.id.bt_one_player).performClick();
        ((EditText) menu.findViewById(R.id.et_one_plyer_name)).setText("");
        menu.findViewById(R.id.bt_onep_play).performClick();
        // A blank name must neither start a screen nor write a file, as the empty `fileList`
        // confirms.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(0, menu.fileList().length);
    }

    @Test
    public void twoPlayersTakeTurns() throws Exception {
        Menu menu = openMenu();
        menu.findViewById(R.id.bt_two_player).performClick();
        ((EditText) menu.findViewById(R.id.et_two_plyer_name1)).setText("Ann");
        ((EditText) menu.findViewById(R.id.et_two_plyer_name2)).setText("Bob");
        menu.findViewById(R.id.radio_5_2p).performClick();
        menu.findViewById(R.id.bt_twop_play).performClick();
        String file = shadowOf(menu).getNextStartedActivity().getStringExtra(Menu.EXTRA_GAME_FILE);
        // The `radio_5_2p` choice is saved as 5 seeds per house.
        assertEquals(5, readFile(file).getInt("seeds_per_house"));
        GamePlay play = openGame(file);
        AyoGame ayo = GamePlay.ayoGame;
        untilIdle(play.board);
        assertEquals("Ann's turn", message(play.board));
        // In the first round Ann owns houses 0-5, so house 6 is Bob's. The tap is refused, and
        // every house still holds 5.
        tap(play.board, 6);
        assertEquals("That's not your house", message(play.board));
        assertTrue(Arrays.stream(ayo.content).allMatch(c -> c == 5));
        tap(play.board, 0);
        assertFalse(Arrays.stream(ayo.content).allMatch(c -> c == 5));
        untilIdle(play.board);
        assertEquals("Bob's turn", message(play.board));
        int[] before = ayo.content.clone();
        // House 1 is Ann's, so Bob's tap is refused and the board stays identical.
        tap(play.board, 1);
        assertEquals("That's not your house", message(play.board));
        assertArrayEquals(before, ayo.content);
    }

    @Test
    public void activeGamesAreListedOpenedAndDeleted() throws Exception {
        // A hand-built saved game carrying the fields `Menu` lists and `GamePlay` loads;
        // `player_id` -1 is what the two-player games here use.
        JSONObject game = new JSONObject().put("game_type", "Two players").put("my_name", "Ann")
                .put("opp_name", "Bob").put("player_id", -1).put("current_player", 0)
                .put("seeds_per_house", 4).put("diff", 1).put("is_game_started", false)
                .put("game_status", "Bob sent a message");
        writeFile("active_1", game);
        // A copy through `toString` keeps `active_1` unchanged. The "Tap to delete" status marks a
        // row that is deleted when clicked.
        writeFile("active_2", new JSONObject(game.toString()).put("game_status", "Bob left the game\nTap to delete"));
        // A chat history lives next to its game under the "chat_" prefix and is removed together
        // with the game.
        writeFile("chat_active_2", new JSONArray());
        Menu menu = openMenu();
        menu.findViewById(R.id.bt_active).performClick();
        LinearLayout holder = menu.findViewById(R.id.active_holder);
        assertEquals(2, holder.getChildCount());
        assertEquals(View.GONE, menu.findViewById(R.id.txt_no_active_games).getVisibility());
        View row1 = holder.getChildAt(0), row2 = holder.getChildAt(1);
        assertEquals("Ann vs Bob", ((TextView) row1.findViewById(R.id.player)).getText().toString());
        // The test does not rely on row order; it picks whichever row's status mentions deletion.
        View toDelete = ((TextView) row1.findViewById(R.id.status)).getText().toString().contains("delete") ? row1 : row2;
        toDelete.performClick();
        assertEquals(1, holder.getChildCount());
        assertFalse(new File(menu.getFilesDir(), "active_2").exists());
        assertFalse(new File(menu.getFilesDir(), "chat_active_2").exists());
        // The remaining row opens its game instead, and the "Bob sent a message" status is
        // expected to turn on the board's chat notice.
        holder.getChildAt(0).performClick();
        assertEquals("active_1", shadowOf(menu).getNextStartedActivity().getStringExtra(Menu.EXTRA_GAME_FILE));
        assertTrue(openGame("active_1").board.chat_notify);

        menu.deleteFile("active_1");
        // Back is pressed so that reopening the list rebuilds it from the now empty file list.
        menu.onBackPressed();
        menu.findViewById(R.id.bt_active).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txt_no_active_games).getVisibility());
    }

    @Test
    public void inGameMenuAndPausedGameReopens() throws Exception {
        Menu menu = openMenu();
        menu.findViewById(R.id.bt_two_player).performClick();
        ((EditText) menu.findViewById(R.id.et_two_plyer_name1)).setText("Ife");
        ((EditText) menu.findViewById(R.id.et_two_plyer_name2)).setText("Jide");
        menu.findViewById(R.id.bt_twop_play).performClick();
        String file = shadowOf(menu).getNextStartedActivity().getStringExtra(Menu.EXTRA_GAME_FILE);
        // An empty chat history is written under the game's "chat_" name.
        writeFile("chat_" + file, new JSONArray());
        GamePlay play = openGame(file);
        untilIdle(play.board);
        tap(play.board, 2);
        untilIdle(play.board);
        // The board after Ife's move is kept, because the menu tap, the pause and the reopen must
        // all leave it unchanged.
        int[] left = GamePlay.ayoGame.content.clone();

        BoardView board = play.board;
        // An `ACTION_UP` 2 px inside the top-right corner opens the in-game menu. The `obtain`
        // arguments are down time, event time, action, x, y and meta state.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, board.getWidth() - 2, 2, 0));
        assertEquals(View.VISIBLE, play.findViewById(R.id.screen_ingame_menu).getVisibility());
        // While the in-game menu is showing, a tap on a house must not move seeds.
        tap(board, 3);
        assertArrayEquals(left, GamePlay.ayoGame.content);
        play.findViewById(R.id.bt_resume).performClick();
        assertEquals(View.GONE, play.findViewById(R.id.screen_ingame_menu).getVisibility());
        // Pausing finishes the screen but keeps the game file, so the game can be reopened from
        // the active list.
        play.findViewById(R.id.bt_pause).performClick();
        assertTrue(play.isFinishing());

        menu.findViewById(R.id.bt_active).performClick();
        ((LinearLayout) menu.findViewById(R.id.active_holder)).getChildAt(0).performClick();
        GamePlay again = openGame(shadowOf(menu).getNextStartedActivity().getStringExtra(Menu.EXTRA_GAME_FILE));
        assertArrayEquals(left, GamePlay.ayoGame.content);
        // The reopened game also restores whose turn it is.
        assertEquals("Jide's turn", message(again.board));
        // Ending the game removes its file and its chat file, which leaves `fileList` empty.
        again.findViewById(R.id.bt_endgame).performClick();
        assertTrue(again.isFinishing());
        assertEquals(0, menu.fileList().length);

        // The static game is cleared so the next screen has to load from the deleted file, and
        // that must make it finish at once.
        GamePlay.ayoGame = null;
        ActivityController<GamePlay> gone = Robolectric.buildActivity(GamePlay.class,
                new Intent().putExtra(Menu.EXTRA_GAME_FILE, file)).create();
        assertTrue("a missing game file closes the screen", gone.get().isFinishing());
        gone.destroy();
    }
}
