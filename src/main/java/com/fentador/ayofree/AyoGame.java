package com.fentador.ayofree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AyoGame {

	BoardView GameBoard;
	public int seedsPerHouse = 4;
	
	// when set, the computer's turns are searched as the minimising side
	boolean minimize_computer;
	
	// used to force the game for a particular player (online games use this)
	private int enforce_to_be = -1;
	
	// Used to track board state
	private int totalHouses = 12;
	public int[] content;
	public int[] ownership;
	private int remainingSeeds;
	
	// stores each step of the current move so the view can animate it
	class RealTimeState{
		int house;
		int seeds;
		int hand;
		int p1Capture;
		int p2Capture;
	}	
	RealTimeState[] realTimeState = new RealTimeState[200];
	int maxRealTimeIndex = 0;
	
	public String player1Name = "";
	public String player1Name_ext ="";
	public int player1Seeds = 0;
	public int player1Holes = 6;
	
	public String player2Name = "";
	public String player2Name_ext ="";
	public int player2Seeds = 0;
	public int player2Holes = 6;
	
	public int currentRound;
	public boolean pauseSound;
	
	private int currentPlayer = 0;
	public static final int PLAYER1 = 0;
	public static final int PLAYER2 = 1;
	
	public final int INIT = 0;
	public final int IDLE = 1;
	public final int MOVING = 2;
	public int state = IDLE;
	
	private final String JSON_PLAYER1_SEEDS = "p1_seeds";
	private final String JSON_PLAYER2_SEEDS = "p2_seeds";
	private final String JSON_PLAYER1_HOUSES = "p1_houses";
	private final String JSON_PLAYER2_HOUSES = "p2_houses";
	private final String JSON_CURRENT_ROUND = "round";
	private final String JSON_HOUSES_LIST = "houses";
	private final String JSON_OWNERSHIP_LIST = "ownership";
	
	public static final int ROUND_STATE_IDLE = 0; // waiting for a move
	private final int ROUND_STATE_EMPTY = 1;  // A round has just ended.
	private final int ROUND_STATE_SET_SEEDS = 2; // Resets board for new round.
	private final int ROUND_STATE_SHOW_NUM = 3; //Shows new round number 
	private final int ROUND_STATE_SHOWP1 = 4; //Shows plyer 1 ownership	
	private final int ROUND_STATE_SHOWP2 = 5; //Shows plyer 2 ownership
	private final int ROUND_STATE_SHOWAD = 6; // shows ad
	private final int ROUND_STATE_PLAYER_TRANSITION = 7; // allows for transition between the players' turns
	private final int ROUND_STATE_END_GAME = 8; // game has ended
	private final int ROUND_STATE_RESTORED = 9;
	private final int ROUND_STATE_PLAYING = 10; 	// move in progress
	
	public int roundState = ROUND_STATE_SET_SEEDS;
	
	int last_capturer = 0;
	
	// AI opponent controls
	int difficulty = 1;
	final int DIFFICULTY_EASY = 1;
	final int DIFFICULTY_MEDIUM = 2;
	final int DIFFICULTY_HARD = 3;
	int minmax_depth;
	
	// handles replaying moves from online match if there are pending moves
	int pending_moves_count = 0;
	int current_pending_move = 0;
	int [] pending_moves = new int[20];
	public boolean allow_moves_from_onresume = false;
	
	// Interface for events that interested views should listen to
    public interface OnGameEventListener
    {
       public void OnGameEvent(int type, int value);
    }
    public static final int EVENT_HOUSE_PLAYED = 0;
    public static final int EVENT_MENU = 1;
    public static final int EVENT_AD = 2;
    public static final int EVENT_GAME_OVER = 3;
    public static final int EVENT_NEW_ROUND = 4;
    OnGameEventListener eventListener;
    
    String game_file;
    JSONObject gameObj;
    Context app_ctx;
    Activity this_activity;
    
    public MediaPlayer drop;
    public MediaPlayer pickup;
    public MediaPlayer capture;
    public MediaPlayer round;
    public MediaPlayer buttonclick;
    
    boolean soundOn;
    
    // 0 - online game; 1 - against the computer; 2 - without computer or network
    private int game_type = GamePlay.GAME_TYPE_ONLINE;
    
	public AyoGame(BoardView board, String file_name, JSONObject Obj, Context context, Activity thisactivity, int gtype){
		game_file = file_name;
		gameObj = Obj;
		app_ctx = context;
		this_activity = thisactivity;
		game_type = gtype;
		
		this.GameBoard = board;
		content = new int[totalHouses];
		ownership = new int[totalHouses];
		
		restoreGame();		
		
		// Every slot is created up front because buildMoveSteps writes into the fields directly.
		for(int i=0;i<realTimeState.length;i++){ // initialize array of real time objects
			realTimeState[i] = new RealTimeState();
		}
		
		drop = MediaPlayer.create(app_ctx, R.raw.drop2);
    	pickup = MediaPlayer.create(app_ctx, R.raw.pickup);
    	capture = MediaPlayer.create(app_ctx, R.raw.woosh);
    	round = MediaPlayer.create(app_ctx, R.raw.round);
    	buttonclick = MediaPlayer.create(app_ctx, R.raw.button1);
		
		SharedPreferences settings = app_ctx.getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
 		soundOn = settings.getBoolean("sound", true);
 		
		current_pending_move = 0;
		
		GameBoard.Init(this, this.currentPlayer);
	}
	
	public void PlaySound(MediaPlayer sound){
		if(soundOn && !pauseSound){
			// Rewinds so the sound restarts from the beginning each time.
			sound.seekTo(0);
			sound.start();
		}
	}
	
	private void restoreGame(){
		try {			
			if(game_type == GamePlay.GAME_TYPE_ONLINE){ // setup online opponent checker
    			JSONArray moves = gameObj.getJSONArray("pending");
    			for(int i=0;i<moves.length();i++){
    				queuePendingMove((Integer) moves.get(i));
    			}
    			// Pending moves are cleared in the file's data once they are queued, so the same
    			// moves are not queued again on the next load.
    			gameObj.put("pending", new JSONArray());
    		}
			
			// A player_id other than -1 marks an online game. For seat 1 the names are swapped so
			// player1Name always belongs to seat 0.
			enforce_to_be = (Integer) gameObj.get("player_id");
			if(enforce_to_be == -1){ // not online game
				player1Name = (String) gameObj.get("my_name");
				player2Name = (String) gameObj.get("opp_name");
			}else{
				player1Name = enforce_to_be == 0 ? (String) gameObj.get("my_name") : (String) gameObj.get("opp_name");
				player2Name = enforce_to_be == 0 ? (String) gameObj.get("opp_name") : (String) gameObj.get("my_name");
			}			

			if(player1Name.length() == 0)
				player1Name = "player";
			if(player2Name.length() == 0)
				player2Name = "player";
		
			// Possessive form: a name ending in 's' gets only an apostrophe, e.g. "James'" but
			// "Ada's".
			if(player1Name.charAt(player1Name.length()-1) == 's'){
				player1Name_ext = player1Name + "'";
			}else{
				player1Name_ext = player1Name + "'s";
			}
		
			if(player2Name.charAt(player2Name.length()-1) == 's'){
				player2Name_ext = player2Name + "'";
			}else{
				player2Name_ext = player2Name + "'s";
			}

			currentPlayer = (Integer) gameObj.get("current_player");			
			seedsPerHouse = (Integer) gameObj.get("seeds_per_house");
			
			difficulty = (Integer) gameObj.get("diff");
			if(difficulty == DIFFICULTY_EASY || difficulty == DIFFICULTY_MEDIUM)
				minmax_depth = 1;
			else
				minmax_depth = 3;
			
			// Total seeds on the board, e.g. 12 houses at 4 each is 48. Seeds already captured are
			// taken off below.
			remainingSeeds = totalHouses * seedsPerHouse;
			boolean is_started = (Boolean) gameObj.get("is_game_started");
			if(!is_started){			
				for(int i=0;i<totalHouses;i++){
					content[i] = seedsPerHouse;
					// A fresh board gives houses 0..5 to PLAYER1 and 6..11 to PLAYER2.
					if(i<(totalHouses/2)){
						ownership[i] = PLAYER1;
					}else{
						ownership[i] = PLAYER2;
					}
				}
				gameObj.put("is_game_started", true);
				// The house lists are built here because later saves only overwrite entries in
				// lists that already exist.
				saveGame(true);
			}else{
				player1Holes = (Integer) gameObj.get("p1_houses");
				player2Holes = (Integer) gameObj.get("p2_houses");
				
				GameBoard.capture1 = player1Seeds = (Integer) gameObj.get("p1_seeds");
  				GameBoard.capture2 = player2Seeds = (Integer) gameObj.get("p2_seeds");
  				currentRound = (Integer) gameObj.get("round");
  				
  				// prepare and place pieces
  				remainingSeeds -= player1Seeds + player2Seeds;
  				for(int i=0;i<totalHouses;i++){
					content[i] = (Integer) gameObj.getJSONArray(JSON_HOUSES_LIST).get(i);
					ownership[i] = (Integer) gameObj.getJSONArray(JSON_OWNERSHIP_LIST).get(i);
				}
				
				roundState = ROUND_STATE_PLAYING;
				
				// Re-checks the restored board, which moves to the turn-transition state or ends
				// the round.
				eventNotice(-1);
				saveGame(false);
			}
			allow_moves_from_onresume = true;
			
			TextView menu_msg = (TextView) this_activity.findViewById(R.id.txt_menu_message);
			menu_msg.setText("Round " + (currentRound+1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This function is used to classes that extend the actibvity to play back pending
	 * moves when they're done checking for pending moves.
	 * @param newgamefile updated game data holding the pending moves, or null to keep the current one
	 */
	public void playStoredPendingMoves(JSONObject newgamefile){
		if(game_type == GamePlay.GAME_TYPE_ONLINE){			
			if(newgamefile != null){
				gameObj = newgamefile;
				JSONArray moves;
				try {
					moves = gameObj.getJSONArray("pending");
					for(int i=0;i<moves.length();i++){
	    				queuePendingMove((Integer) moves.get(i));
	    			}
					gameObj.put("pending", new JSONArray());
					saveGame(false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Re-runs the turn check so play resumes at the player transition.
			roundState = ROUND_STATE_PLAYING;
			eventNotice(-1); //go into event analyser
		}
	}
	
	public void playOnlineMove(int move){
		// A move from the network is applied at once only while waiting; otherwise it is queued
		// and replayed after the current transition.
		if(roundState == ROUND_STATE_IDLE)
			buildMoveSteps(move);
		else{
			queuePendingMove(move);
		}
	}
	
	private void queuePendingMove(int move){
		// Out-of-range house numbers are dropped. The queue doubles in size when it is full.
		if(move < 0 || move >= totalHouses)
			return;
		if(pending_moves_count >= pending_moves.length)
			pending_moves = Arrays.copyOf(pending_moves, pending_moves.length * 2);
		pending_moves[pending_moves_count++] = move;
	}
	
	// Writes the current state to the game file; build_too creates the house lists
	// instead of updating the existing ones
	public void saveGame(boolean build_too){
		try {						
			gameObj.put(JSON_PLAYER1_SEEDS, player1Seeds);
			gameObj.put(JSON_PLAYER2_SEEDS, player2Seeds);
			gameObj.put(JSON_PLAYER1_HOUSES, player1Holes);
			gameObj.put(JSON_PLAYER2_HOUSES, player2Holes);
			gameObj.put(JSON_CURRENT_ROUND, currentRound);
			gameObj.put("current_player", currentPlayer);
			// Clears game_status on every save. The whole JSON is written to the private file,
			// replacing its contents.
			gameObj.put("game_status", "");
			
			if(build_too){
				JSONArray jcontent = new JSONArray();
				JSONArray jownership = new JSONArray();
				for(int i=0;i<totalHouses;i++){
					jcontent.put(content[i]);
					jownership.put(ownership[i]);
				}
				gameObj.put(JSON_HOUSES_LIST, jcontent);
				gameObj.put(JSON_OWNERSHIP_LIST, jownership);
			}else{
				for(int i=0;i<totalHouses;i++){
					gameObj.getJSONArray(JSON_HOUSES_LIST).put(i, content[i]);
					gameObj.getJSONArray(JSON_OWNERSHIP_LIST).put(i, ownership[i]);
				}
			}
			
			FileOutputStream fos = app_ctx.openFileOutput(game_file, Context.MODE_PRIVATE);																			
			fos.write(gameObj.toString().getBytes());
			fos.close();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Raised by the view when ever a user taps on a house
	public void playMove(int houseNum){
		if(validateMove(houseNum)){
			if(buildMoveSteps(houseNum)){
				eventListener.OnGameEvent(EVENT_HOUSE_PLAYED, houseNum);
			}
		}
	}

	/* Plays a single move on the board, recording each step in realTimeState for the view to animate.
	 * The board is a single array of houses shared by both players; the ownership array tells
	 * which player each house belongs to. Captures are resolved here as well.
	 */
	public boolean buildMoveSteps(int houseNum){
		if(houseNum < 0 || houseNum >= totalHouses)
			return false;
		int curr = houseNum;
		int iterations = 0;
		boolean ret_val = false;
		int hand;
		int [] copy_content = new int[content.length];
		int copy_p1Seeds = player1Seeds;
		int copy_p2Seeds = player2Seeds;
		int copy_remainingSeeds = remainingSeeds;
		int copy_last_capturer = last_capturer;
		maxRealTimeIndex = 0;
		
		// Copy the board so it can be restored if the move never ends
		for(int k=0;k<content.length;k++)
			copy_content[k] = content[k];
		
		// Relay sowing: lift every seed from the house and sow one per house going forward. If the
		// last seed lands in a house that already held seeds (now more than 1), lift that house
		// and carry on. Example with 4 per house: 3 seeds from house 2 go into houses 3, 4 and 5;
		// if house 5 now holds 2, sowing continues from house 5.
		do{	
			int counter = curr;
			int storecurr = content[counter];
			hand = storecurr;
			content[counter] = 0;
			// A lap also stops once 199 steps are recorded, so realTimeState (200) never overflows.
			for (int i = 0; i <= storecurr && maxRealTimeIndex < 199; i++)
			{
				iterations++;				
				curr = (counter + i) % totalHouses;
				// Step i == 0 only records the emptied starting house; seeds are dropped from i ==
				// 1 on.
				if (i != 0) {
					content[curr] += 1;
					hand -= 1;
				}
				
				//if there are seedsPerHouse seeds in the house, and it's not the starting house
				if (content[curr] == seedsPerHouse && (i != 0)){
					realTimeState[maxRealTimeIndex].house = curr;
					realTimeState[maxRealTimeIndex].seeds = content[curr];
					realTimeState[maxRealTimeIndex].hand = hand;	
					realTimeState[maxRealTimeIndex].p1Capture = player1Seeds;
					realTimeState[maxRealTimeIndex].p2Capture = player2Seeds;
					maxRealTimeIndex++;
					
					if(currentPlayer == PLAYER1){
						// The mover takes every house of their own that reaches seedsPerHouse.
						// They take an opponent's house only when it is filled by the last seed of
						// the current lap (i == storecurr); any other completed opponent house
						// goes to that opponent.
						if(ownership[curr] == PLAYER1 || (ownership[curr] == PLAYER2 && (i == storecurr))){ //capturing own seeds?
							player1Seeds+=seedsPerHouse;
							remainingSeeds -= seedsPerHouse;
							last_capturer = PLAYER1;
						}else{
							player2Seeds+=seedsPerHouse;
							remainingSeeds -= seedsPerHouse;
							last_capturer = PLAYER2;
						}
					}
					if(currentPlayer == PLAYER2){
						if(ownership[curr] == PLAYER2 || (ownership[curr] == PLAYER1 && (i == storecurr))){ //capturing own seeds?
							player2Seeds+=seedsPerHouse;
							remainingSeeds -= seedsPerHouse;
							last_capturer = PLAYER2;
						}else{
							player1Seeds+=seedsPerHouse;
							remainingSeeds -= seedsPerHouse;
							last_capturer = PLAYER1;
						}
					}	
					content[curr] = 0;
				}
				realTimeState[maxRealTimeIndex].house = curr;
				realTimeState[maxRealTimeIndex].seeds = content[curr];
				realTimeState[maxRealTimeIndex].hand = hand;	
				realTimeState[maxRealTimeIndex].p1Capture = player1Seeds;
				realTimeState[maxRealTimeIndex].p2Capture = player2Seeds;
				maxRealTimeIndex++;
			}
		}while(content[curr] > 1 && maxRealTimeIndex<199);
		
		// A move still running after 199 recorded steps is treated as endless. Board, capture
		// counts, remaining seeds and last capturer are restored from the copies, the turn stays
		// with the same player, and nothing is saved.
		if(maxRealTimeIndex>=199){
			for(int k=0;k<content.length;k++)
				content[k] = copy_content[k];
			player1Seeds = copy_p1Seeds;
			player2Seeds = copy_p2Seeds;
			remainingSeeds = copy_remainingSeeds;
			last_capturer = copy_last_capturer;
			Toast toast = Toast.makeText(this_activity, "Infinite move. Please try another house :)", Toast.LENGTH_SHORT);
			toast.show();
		}else{
			roundState = ROUND_STATE_PLAYING;
			GameBoard.ShowOwnership(0, -1);
			GameBoard.Play();
			
			// The turn passes only if the other player has seeds in a house they own; otherwise
			// the same player moves again.
			if(currentPlayer == PLAYER1 && playerHasSeeds(PLAYER2)){
				currentPlayer = PLAYER2;
			}else if(currentPlayer == PLAYER2 && playerHasSeeds(PLAYER1)){
				currentPlayer = PLAYER1;
			}
			saveGame(false);
			ret_val = true;
		}
		return ret_val;
	}
	
	private boolean playerHasSeeds(int playerId){
		boolean ret_val = false;
		int seedSum = 0;
		for(int j=0;j<totalHouses;j++){
			if(ownership[j] == playerId){
				seedSum += content[j];
			}
		}
		if(seedSum != 0)
			ret_val = true;
		return ret_val;
	}
	
	private boolean validateMove(int houseNum){
		boolean ret_val = true;
		// An empty house is refused without a message.
		if(content[houseNum] == 0){
			ret_val = false;
		}else if(enforce_to_be != -1 && enforce_to_be != currentPlayer){
			GameBoard.SetMessage("It's not your turn yet", 1000);
			ret_val = false;
		}else if(ownership[houseNum] != currentPlayer){
			GameBoard.SetMessage("That's not your house", 1000);
			ret_val = false;
		}
		// The network check runs even after an earlier refusal, so its message can replace the
		// earlier one.
		if(game_type == GamePlay.GAME_TYPE_ONLINE){
			ConnectivityManager connMgr = (ConnectivityManager) 
			        app_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnected()) {
			   ret_val = false;
			   GameBoard.SetMessage("Network error. Please play again",2000);
			}
		}
		return ret_val;
	}
	
	// This lets the game class know that an animation event has been concluded by an interested view.
	// value is one of BoardView's UI_NOTICE_ codes; -1 re-checks the board state without animating
	public void eventNotice(int value){
		// Event codes coming in from the view act as step signals for the round state machine.
		// Each branch reacts only in one roundState, so a notice arriving in any other state does
		// nothing.
		if((value == BoardView.UI_NOTICE_MOVE_OVER || value == -1) && roundState == ROUND_STATE_PLAYING){
			// More than one house's worth of seeds is still on the board, so the round goes on.
			// Exactly one house's worth (4 seeds with 4 per house) ends the round, and those seeds
			// go to the last capturer.
			if(remainingSeeds > seedsPerHouse){ // play can continue
				GameBoard.SetMessage((currentPlayer == PLAYER1 ? player1Name_ext : player2Name_ext) + " turn", 2000);
				roundState = ROUND_STATE_PLAYER_TRANSITION;
				GameBoard.setNameColors(currentPlayer);
			}else if(remainingSeeds == seedsPerHouse){ // game over condition 
				remainingSeeds = 0;
				if(last_capturer == PLAYER1){
					GameBoard.capture1 += seedsPerHouse;
					player1Seeds += seedsPerHouse;
				}else{
					GameBoard.capture2 += seedsPerHouse;
					player2Seeds += seedsPerHouse;
				}
				for(int i=0;i<content.length;i++)
					content[i] = 0;
				roundState = ROUND_STATE_EMPTY;
				maxRealTimeIndex = 0; // we flush the realtime store
				
				// A value of -1 comes from restore or replay, where the seed animation is not
				// triggered.
				if(value != -1)
					GameBoard.SetAllSeeds(1000);
			}
		}else if(value == BoardView.UI_NOTICE_MESSAGE_DONE && roundState == ROUND_STATE_PLAYER_TRANSITION){
			if(game_type == GamePlay.GAME_TYPE_ONE_PLYR || game_type == GamePlay.GAME_TYPE_TWO_PLYR)
				roundState = ROUND_STATE_IDLE;
			
			// In online games, replay any stored moves from the opponent before
			// waiting for the next move
			if(game_type == GamePlay.GAME_TYPE_ONLINE){
				// Stored opponent moves are replayed one per transition, and the counters reset
				// once the last one has been played.
				if(pending_moves_count > 0){
					GameBoard.SetMessage((currentPlayer == PLAYER1 ? player1Name_ext : player2Name_ext) + " turn replayed", 3000);
					buildMoveSteps(pending_moves[current_pending_move++]);
					if(current_pending_move == pending_moves_count){
						current_pending_move = 0;
						pending_moves_count = 0;
					}
				}else{
					roundState = ROUND_STATE_IDLE;
				}
			}
			
			// if a move needs to be played by the computer opponent
			if(currentPlayer == PLAYER2 && game_type == GamePlay.GAME_TYPE_ONE_PLYR){
				Game mygame = new Game();
				for(int i=0;i<totalHouses;i++){
					mygame.ownership[i] = ownership[i];
					mygame.content[i] = content[i];
				}
				mygame.Stack2 = player2Seeds;
				mygame.Stack1 = player1Seeds;
				int pick = selector(mygame);
				buildMoveSteps(pick);
			}
		}else if(value == BoardView.UI_NOTICE_BOARD_FULL_SET && roundState == ROUND_STATE_EMPTY){
			PlaySound(capture);
			
			// Each seedsPerHouse captured seeds buy one house for the next round. Example: 28
			// seeds with 4 per house gives player 1 7 houses and player 2 5; owning all 12 ends
			// the game.
			int p1owns = player1Seeds / seedsPerHouse;
			int p2owns = (totalHouses) - p1owns;
			
			if(p1owns == totalHouses || p2owns == totalHouses){
				roundState = ROUND_STATE_END_GAME;
				GameBoard.SetAllSeeds(1500);
			}else{
				// Figure out who owns more houses than the other and re-assign ownership
				if(p1owns > p2owns){
					for(int i=0;i<totalHouses;i++){
						ownership[i] = i<p1owns ? PLAYER1 : PLAYER2;
					}
				}else{
					// Player 1 gets the top p1owns houses of the first half. Example: p1owns 4
					// gives player 1 houses 2..5, and player 2 gets 0..1 and 6..11. With p1owns 6,
					// player 1 gets 0..5.
					for(int i=(totalHouses/2)-1;i>=0;i--){
						ownership[i] = i>((totalHouses/2)-1)-(p1owns) ? PLAYER1 : PLAYER2;
					}
					for(int i=(totalHouses/2);i<totalHouses;i++){
						ownership[i] = PLAYER2;
					}
				}
				player1Holes = p1owns;
				player2Holes = p2owns;
				
				GameBoard.capture1 = 0;
				player1Seeds = 0;
				
				GameBoard.capture2 = 0;
				player2Seeds = 0;
				
				// reset board for next round & play
				remainingSeeds = totalHouses * seedsPerHouse;				
				for(int i=0;i<content.length;i++)
					content[i] = seedsPerHouse;
				currentRound++;
				// The opening player alternates by round: even rounds start with PLAYER1, odd
				// rounds with PLAYER2.
				currentPlayer = (currentRound % 2);
				roundState = ROUND_STATE_SET_SEEDS;				
							
				TextView menu_msg = (TextView) this_activity.findViewById(R.id.txt_menu_message);
				menu_msg.setText("Round " + (currentRound+1));

				GameBoard.setNameColors(currentPlayer);
				GameBoard.setHighlights();
				
				maxRealTimeIndex = 0; // we flush the realtime store
				GameBoard.SetAllSeeds(1500);
				
				saveGame(false);
			}
		}else if(value == BoardView.UI_NOTICE_BOARD_FULL_SET && roundState == ROUND_STATE_SET_SEEDS){
			if(currentRound > 0)
				PlaySound(round);
			roundState = ROUND_STATE_SHOW_NUM;
			GameBoard.SetMessage("Round " + (currentRound+1), 2000);
			eventListener.OnGameEvent(EVENT_NEW_ROUND, currentRound+1);
		}else if(value == BoardView.UI_NOTICE_BOARD_FULL_SET && roundState == ROUND_STATE_END_GAME){
			// show winner page when the game has come to an end
			int p1owns = player1Seeds / seedsPerHouse;
			TextView winner_name = (TextView) this_activity.findViewById(R.id.txt_who_won);
			// Player 1 wins only by owning every house; in every other case player 2 is named.
			winner_name.setText((p1owns == totalHouses ? player1Name : player2Name) + " wins!");
			eventListener.OnGameEvent(EVENT_GAME_OVER, 0);
		}else if(value == BoardView.UI_NOTICE_MESSAGE_DONE && roundState == ROUND_STATE_SHOW_NUM){
			roundState = ROUND_STATE_SHOWP1;
			GameBoard.SetMessage(player1Name_ext + " house(s)", 2000);
			GameBoard.ShowOwnership(2000, PLAYER1);
		}else if(value == BoardView.UI_NOTICE_MESSAGE_DONE && roundState == ROUND_STATE_SHOWP1){
			roundState = ROUND_STATE_SHOWP2;
			GameBoard.SetMessage(player2Name_ext + " house(s)", 2000);
			GameBoard.ShowOwnership(2000, PLAYER2);
		}else if(value == BoardView.UI_NOTICE_MESSAGE_DONE && roundState == ROUND_STATE_SHOWP2){
			roundState = ROUND_STATE_SHOWAD;
			GameBoard.ShowOwnership(0, -1);
			if(game_type != GamePlay.GAME_TYPE_ONLINE){
				GameBoard.SetMessage((currentPlayer == PLAYER1 ? player1Name_ext : player2Name_ext) + " turn", 2000);
			}else{
				// Online games skip the turn message and move straight on to the advert step.
				eventNotice(BoardView.UI_NOTICE_MESSAGE_DONE); // move to advert
			}
		}else if(value == BoardView.UI_NOTICE_MESSAGE_DONE && roundState == ROUND_STATE_SHOWAD){
			if(game_type == GamePlay.GAME_TYPE_ONE_PLYR || game_type == GamePlay.GAME_TYPE_TWO_PLYR)
				roundState = ROUND_STATE_IDLE;
			// No advert before the first round. onAdvertDismissed lets the computer open if it
			// moves first, and replaying pending moves only acts in online games.
			if(currentRound > 0){ // it's not the beginning of a new game, so show advert
				eventListener.OnGameEvent(EVENT_AD, 0);
			}else{ // start the game right away
				onAdvertDismissed();
				playStoredPendingMoves(null);
			}		
		}else if(value == BoardView.UI_NOTICE_MENU_CLICKED){ // the menu icon in the action bar was tapped
			// Passed on to the listener as EVENT_MENU, which opens the in-game menu or the chat.
			eventListener.OnGameEvent(EVENT_MENU, 0);
		}
	}
	
	public void SetGameEventListener(OnGameEventListener listener){
		eventListener = listener;
	}
	
	public void onAdvertDismissed(){
		if(currentPlayer == PLAYER2 && game_type == GamePlay.GAME_TYPE_ONE_PLYR){
			Game mygame = new Game();
			for(int i=0;i<totalHouses;i++){
				mygame.ownership[i] = ownership[i];
				mygame.content[i] = content[i];
			}
			mygame.Stack2 = player2Seeds;
			mygame.Stack1 = player1Seeds;
			int pick = selector(mygame);
			buildMoveSteps(pick);
		}
	}
	
	/**
	 * Search copy of the board. currplayer starts as PLAYER2 because the search begins on the
	 * computer's turn.
	 */
	private class Game	{
		public int[] content = new int[totalHouses];
		public int[] ownership = new int[totalHouses];
		public int Stack1 = 0;
		public int Stack2 = 0;
		public int currplayer = PLAYER2;
		public int playbase = 0;
		public int depth = 0;
		
		public Game(){}
	}
	
	public class Move{
		public int house;
		public int stackdiff;
		public int stacktot;
	}
	
	private int selector(Game mygame){
		int pick;
		
		if(difficulty == DIFFICULTY_EASY){
			// the computer minimises, unless one of its single seeds can complete
			// the next house, in which case it maximises instead
			minimize_computer = true;
			// Sowing a single seed into a house holding seedsPerHouse-1 seeds captures it at once,
			// so easy mode then searches as the maximising side.
			for(int i=0;i<totalHouses;i++){
				if(ownership[i] == PLAYER2){
					if (content[i] == 1 && (content[(i+1)%totalHouses] == (seedsPerHouse-1)))
						minimize_computer = false;
				}
			}
		}
				
		// with only two houses' worth of seeds left, search a single level
		if(remainingSeeds == seedsPerHouse*2){
			mygame.depth = minmax_depth-1;
		}
		
		Move maxmove = MaxMin(mygame);
		
		
		// if we're acting lazy, you wouldn't want to settle for a minimax of 
		// 1 seed when some seeds are left all over the board 
		if(maxmove.stackdiff < seedsPerHouse && remainingSeeds == seedsPerHouse*2){
			mygame.depth = 0;
			maxmove = MaxMin(mygame);
		}
		
		pick = maxmove.house;
		
		return pick;
	}
	
	
	private Move MaxMin(Game mygame)
	{
		Move maxminmove = new Move();
		
		// A leaf is reached at the search depth, or once the stacks hold all but one house's worth
		// of seeds (44 with 4 per house and 12 houses).
		if(mygame.depth == minmax_depth || ((mygame.Stack1+mygame.Stack2) == (seedsPerHouse * (totalHouses-1)))){
			// rate the board by the difference between the stacks
			maxminmove.stackdiff = mygame.Stack2 - mygame.Stack1;
			maxminmove.stacktot = mygame.Stack1 + mygame.Stack2;
		}else{
			if(mygame.currplayer == PLAYER2 && !minimize_computer){ //try to maximise seed difference
				maxminmove.stackdiff = -100;
				maxminmove.stacktot = 50;
				for(int j=0; j<totalHouses;j++){
					if(mygame.ownership[j] == mygame.currplayer && mygame.content[j]!=0){						
						Game checkgame = new Game();
						checkgame.depth = mygame.depth;
						checkgame.currplayer = mygame.currplayer;
						for(int k = 0;k< totalHouses; k++)
						{
							checkgame.content[k] = mygame.content[k];
							checkgame.ownership[k] = mygame.ownership[k];
						}
						checkgame.playbase = mygame.playbase;
						checkgame.Stack1 = mygame.Stack1;
						checkgame.Stack2 = mygame.Stack2;
						checkgame = QPlay(checkgame, j);
						checkgame.depth++;
					
						Move maxmove = MaxMin(checkgame);
						maxmove.house = j;	
						Log.i("House", Integer.toString(maxmove.house));
						Log.i("Stackdiff", Integer.toString(maxmove.stackdiff));
						Log.i("Staktot", Integer.toString(maxmove.stacktot));
					
						// move finding algorithm
						if(maxmove.stackdiff >= maxminmove.stackdiff && maxmove.stackdiff !=100){
							if(maxmove.stackdiff > maxminmove.stackdiff){
								maxminmove.stackdiff = maxmove.stackdiff;
								maxminmove.house = maxmove.house;
								maxminmove.stacktot = maxmove.stacktot;
					
								Log.i("selectedhouse", Integer.toString(maxminmove.house));							
							}else{
								if(maxmove.stackdiff == maxminmove.stackdiff){
									if(maxmove.stacktot < maxminmove.stacktot){
										maxminmove.stackdiff = maxmove.stackdiff;
										maxminmove.house = maxmove.house;
										maxminmove.stacktot = maxmove.stacktot;
									}												
								}
							}	
						}
					}
				}
				Log.i("best stack tot", Integer.toString(maxminmove.stacktot));
			}else{  // minimising side
				maxminmove.stackdiff =100;
				for(int j=0; j<totalHouses;j++){
					if(mygame.ownership[j]==(mygame.currplayer) && mygame.content[j]!=0){						
						Game checkgame = new Game();
						checkgame.depth = mygame.depth;					
						checkgame.currplayer = mygame.currplayer;
						for(int k = 0;k< totalHouses; k++)
						{
							checkgame.content[k] = mygame.content[k];
							checkgame.ownership[k] = mygame.ownership[k];
						}
						checkgame.playbase = mygame.playbase;					
						checkgame.Stack1 = mygame.Stack1;
						checkgame.Stack2 = mygame.Stack2;
					
						checkgame = QPlay(checkgame, j);		
						checkgame.depth++;					
						Move minmove = MaxMin(checkgame);					
						minmove.house = j;
					
						// move finding algorithm
						if(minmove.stackdiff <= maxminmove.stackdiff && minmove.stackdiff != -100){
							if(minmove.stackdiff < maxminmove.stackdiff){
								maxminmove.stackdiff = minmove.stackdiff;
								maxminmove.house = minmove.house;
								maxminmove.stacktot = minmove.stacktot;
							}else{
								if(minmove.stackdiff == maxminmove.stackdiff){
									if(minmove.stacktot < maxminmove.stacktot){
										maxminmove.stackdiff = minmove.stackdiff;												
										maxminmove.house = minmove.house;
										maxminmove.stacktot = minmove.stacktot;
										}
								}
							}	
						}
					}
				}
			}			
		}		
		return maxminmove;
	}
	
	private Game QPlay(Game mygame,int playhouse)
	{	
		int curr = playhouse;
		// Counts the moves applied to this copy.
		mygame.playbase++;
		int counter;
		int hand;
		// counts the sowing steps so endless moves can be detected
		int iterations = 0;
		
		int [] content_copy = new int[totalHouses];	
		int k;
		for(k=0;k<totalHouses;k++)
			content_copy[k] = mygame.content[k];
		
		do{
			counter = curr;
			hand = mygame.content[counter];
			mygame.content[counter] = 0;
			for (int i = 0; i <= hand; i++)
			{
				iterations++;
				curr = (counter + i) % totalHouses;
				if (i != 0)
					mygame.content[curr] += 1;
	
				if (mygame.content[curr] == seedsPerHouse && i != 0)
				{
					if(mygame.currplayer == PLAYER1){
						if(mygame.ownership[curr] == PLAYER1 || (mygame.ownership[curr] == PLAYER2 && (i == hand))){ //capturing own seeds?
							mygame.Stack1+=seedsPerHouse;
						}else{
							mygame.Stack2+=seedsPerHouse;
						}
					}
					
					if(mygame.currplayer == PLAYER2){
						if(mygame.ownership[curr] == PLAYER2 || (mygame.ownership[curr] == PLAYER1 && (i == hand))){ //capturing own seeds?
							mygame.Stack2+=seedsPerHouse;
						}else{
							mygame.Stack1+=seedsPerHouse;
						}
					}				
					mygame.content[curr] = 0;
				}
			}
		}while(mygame.content[curr]>1 && iterations <= 200);
		
		// an endless move gets a score the search skips
		if(iterations >= 200){
			for(k=0;k<totalHouses;k++)
				mygame.content[k] = content_copy[k];
			// The sentinel 100 is placed on the stack that is worst for the side that moved, so
			// the comparisons in MaxMin rank this move last.
			if(mygame.currplayer == PLAYER1 || minimize_computer){
				mygame.Stack1 = 0;
				mygame.Stack2 = 100;
			}else{
				mygame.Stack1 = 100;
				mygame.Stack2 = 0;
			}
			
			// The caller increments depth next, so the following MaxMin call scores this board as
			// a leaf at once instead of searching past an endless move.
			mygame.depth = minmax_depth - 1;
		}
		
		// The simulated turn always passes to the other side.
		if(mygame.currplayer == PLAYER2)
			mygame.currplayer = PLAYER1;
		else
			mygame.currplayer = PLAYER2;
			
		return mygame;
	}
	
	
	public void destroySounds(){
		drop.release();
 		pickup.release();
 		capture.release();
 		round.release();
 		buttonclick.release();
	}
}
