package com.fentador.ayofree;

import static com.fentador.ayofree.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules AyoGame plays by, on boards set up as saved games. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final int[] FIRST_ROUND = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};

    /** Opens a saved two-player game (Ann owns houses 0-5 by default) and waits for a move. */
    private GamePlay open(int[] houses, int[] owners, int current, int annSeeds, int bobSeeds)
            throws Exception {
        JSONObject game = new JSONObject().put("game_type", "Two players").put("my_name", "Ann")
                .put("opp_name", "Bob").put("player_id", -1).put("current_player", current)
                .put("seeds_per_house", 4).put("diff", 1).put("is_game_started", true)
                .put("p1_seeds", annSeeds).put("p2_seeds", bobSeeds).put("p1_houses", 6)
                .put("p2_houses", 6).put("round", 0).put("game_status", "")
                .put("houses", new JSONArray(houses)).put("ownership", new JSONArray(owners));
        writeFile("active_1", game);
        GamePlay play = openGame("active_1");
        untilIdle(play.board);
        return play;
    }

    private static int[] board(int... houses) {
        return houses;
    }

    @Test
    public void relaySowingAndCaptures() throws Exception {
        // Ann sows 2 from house 0: her house 1 reaches 4 and is hers; the last seed lands in
        // house 2, which then holds 2, so she sows on from there.
        GamePlay play = open(board(2, 3, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0), FIRST_ROUND, 0, 16, 20);
        tap(play.board, 0);
        AyoGame ayo = GamePlay.ayoGame;
        assertArrayEquals(board(0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 0), ayo.content);
        assertEquals(20, ayo.player1Seeds);

        // Bob's house 6 reaches 4 with Ann's first of two seeds: it is Bob's.
        play = open(board(0, 0, 0, 0, 0, 2, 3, 0, 1, 1, 1, 0), FIRST_ROUND, 0, 20, 20);
        tap(play.board, 5);
        assertEquals(24, GamePlay.ayoGame.player2Seeds);
        assertEquals(20, GamePlay.ayoGame.player1Seeds);

        // With her last seed it is Ann's.
        play = open(board(0, 0, 0, 0, 2, 0, 3, 0, 1, 1, 1, 0), FIRST_ROUND, 0, 20, 20);
        tap(play.board, 4);
        assertEquals(24, GamePlay.ayoGame.player1Seeds);
        assertEquals(20, GamePlay.ayoGame.player2Seeds);

        // A house holding more than 7 seeds is drawn with its count.
        play = open(board(0, 0, 0, 0, 0, 1, 10, 0, 1, 1, 1, 0), FIRST_ROUND, 0, 20, 14);
        assertEquals(10, ((int[]) field(play.board, "seeds"))[6]);
    }

    @Test
    public void endlessMoveIsRefusedAndTurnStaysWhenTheOtherHasNoSeeds() throws Exception {
        int[] endless = board(0, 1, 0, 2, 1, 2, 0, 2, 1, 0, 2, 1);
        GamePlay play = open(endless, FIRST_ROUND, 0, 20, 16);
        tap(play.board, 5);
        assertArrayEquals(endless, GamePlay.ayoGame.content);
        assertEquals("Infinite move. Please try another house :)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, readFile("active_1").getInt("current_player"));

        play = open(board(1, 0, 0, 2, 2, 3, 0, 0, 0, 0, 0, 0), FIRST_ROUND, 0, 20, 20);
        tap(play.board, 0);
        assertEquals(0, readFile("active_1").getInt("current_player"));
        tap(play.board, 1);
        assertEquals(0, readFile("active_1").getInt("current_player"));
    }

    @Test
    public void roundEndsWithTheLastCapturerAndHousesAreReshared() throws Exception {
        // Ann captures house 1, leaving one house's worth, which also goes to her: with 20 seeds
        // she owns the last 5 houses of her half in the next round.
        GamePlay play = open(board(1, 3, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0), FIRST_ROUND, 0, 12, 28);
        tap(play.board, 0);
        run(play.board, 3000);
        AyoGame ayo = GamePlay.ayoGame;
        assertArrayEquals(board(1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1), ayo.ownership);
        assertEquals(5, ayo.player1Holes);
        assertEquals(7, ayo.player2Holes);
        assertArrayEquals(board(4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4), ayo.content);
        assertEquals(1, ayo.currentRound);

        // All 48 seeds make Ann owner of all 12 houses, which ends the game.
        play = open(board(1, 3, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0), FIRST_ROUND, 0, 40, 0);
        tap(play.board, 0);
        run(play.board, 4000);
        assertEquals(View.VISIBLE, play.findViewById(R.id.screen_endgame).getVisibility());
        assertEquals("Ann wins!", ((TextView) play.findViewById(R.id.txt_who_won)).getText().toString());
        play.findViewById(R.id.bt_finished_game).performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void computerPlaysOneOfItsOwnHousesAtEachDifficulty() throws Exception {
        for (int diff = 1; diff <= 3; diff++) {
            JSONObject game = new JSONObject().put("game_type", "Against the computer")
                    .put("my_name", "Ann").put("opp_name", "Computer").put("player_id", 0)
                    .put("current_player", 1).put("seeds_per_house", 4).put("diff", diff)
                    .put("is_game_started", true).put("p1_seeds", 16).put("p2_seeds", 16)
                    .put("p1_houses", 6).put("p2_houses", 6).put("round", 0).put("game_status", "")
                    .put("houses", new JSONArray(board(2, 1, 0, 3, 1, 1, 0, 3, 0, 2, 0, 3)))
                    .put("ownership", new JSONArray(FIRST_ROUND));
            writeFile("active_" + diff, game);
            GamePlay play = openGame("active_" + diff);
            untilIdle(play.board);
            int pick = GamePlay.ayoGame.realTimeState[0].house;
            assertTrue("difficulty " + diff + " played " + pick, pick == 7 || pick == 9 || pick == 11);
        }
    }
}
