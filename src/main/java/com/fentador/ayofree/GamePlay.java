/*
 * Runs one saved Ayo game on screen. onCreate reads the game's JSON file from app storage, sets
 * online, one-player or two-player mode from its "game_type", and builds an AyoGame bound to the
 * BoardView. AyoGame reports back through a listener that sends moves to the opponent, opens chat
 * or popups, shows interstitial ads and deletes the file at game over. Opponent messages arrive
 * through a watched SharedPreferences key and are applied as moves or close the activity. Outgoing
 * messages go out on an AsyncTask that resends on failure up to a retry limit, while a Handler
 * reloads the banner ad on a timer.
 */
package com.fentador.ayofree;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePlay extends Activity implements View.OnClickListener {
	/**
	 * Static, so each onCreate that reads a game file replaces the instance; onDestroy and the
	 * lifecycle methods reach it through this shared field.
	 */
	public static AyoGame ayoGame;
	public BoardView board;
	CommObject commObject;
	Tracker mTracker;
	/**
	 * Name of the game's JSON file under getFilesDir(); it also names the chat file as "chat_"
	 * plus this name and goes out with every move and end-game message.
	 */
	public static String game_file;
	
	/**
	 * Keys shared by the outgoing message JSON and the extras passed to the Chat activity.
	 */
	static public String JSON_SENDER_NAME = "sender_name";
	static public String JSON_RECEIVER_NAME = "receiver_name";
	static public String JSON_RECEIVER_REGID  = "receiver_regid";
	static public String JSON_MSG_TYPE = "msg_type";
	static public String JSON_PAYLOAD = "payload";
	/**
	 * Parsed game file, read for game_type, opp_name, opp_regid and pending; null after a failed
	 * read, which makes onCreate call errFatalGame instead of building the game.
	 */
	JSONObject game_file_stored;
	public static final String JSON_GAME_FILE = "game_file";
	
	SharedPreferences message_pref; //notifies game view of messages pending
	
	/**
	 * Holds a boolean under CHAT_NOTIFI_PREF that records an unread-chat indicator, so onResume
	 * can restore it after the activity was left.
	 */
	SharedPreferences chat_noti;
	SharedPreferences.Editor chat_editor;
	
	/**
	 * Codes for game_type; it stays -1 when the file's game_type string matches none of the three
	 * resource strings.
	 */
	public final static int GAME_TYPE_ONLINE = 0;
	public final static int GAME_TYPE_ONE_PLYR = 1;
	public final static int GAME_TYPE_TWO_PLYR = 2;
	
	AdView banner_ad;
	private InterstitialAd interstitialAd;
	
	/**
	 * True only between onStart and onStop; being static, it can be read without an instance of
	 * this activity.
	 */
	static public boolean gameActive=false;
	
	/**
	 * Fires on changes to message_pref and reads MESSAGE_PREF, defaulting to "0". A "chat_notify"
	 * value turns on the chat indicator and stores it; that same text then reaches
	 * handleMessageReceived, fails JSON parsing and is ignored as type 0. The key is then written
	 * back as "", so a stored message is handled once.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener message_listener = new 
			SharedPreferences.OnSharedPreferenceChangeListener()
			{

				@Override
				public void onSharedPreferenceChanged(
						SharedPreferences prefs, String key) {
					
					String msg = prefs.getString(GcmIntentService.MESSAGE_PREF, "0");
					
					if(msg.equals("chat_notify"))
					{
						board.setChat_notify(true);
						chat_indication_showing = true;
						chat_editor.putBoolean(CHAT_NOTIFI_PREF, true);
						chat_editor.commit();
					}
					
					if(msg!="")
					{
						handleMessageReceived(msg);
						
						//reset the preference
						SharedPreferences.Editor editor = message_pref.edit();
						editor.putString(GcmIntentService.MESSAGE_PREF, "");
						editor.commit();
					}
					
				}
				
			};
			
	/**
	 * When true, the board's menu event opens the chat screen instead of the in-game menu.
	 */
	boolean chat_indication_showing = false;
	
    public static final String CHAT_NOTIFI_PREF = "chat_notifi";
    

        public int game_type = -1;
        private String game_type_s = "";
        /**
         * Each of these gets this activity as click listener and the button font; bt_resume gets
         * the listener separately and keeps its own font.
         */
        private final int[] BUTTONS = {R.id.bt_pause, R.id.bt_endgame, R.id.bt_finished_game, R.id.bt_chat};
        
        final String TAG = "Ayo_Menu";
        
        private final int SCREENS[] = {R.id.screen_board};
	
	/**
	 * Popup views that switchToPopup toggles; active_popup holds the shown id, with 0 meaning
	 * none.
	 */
	private final int POPUP[] = {R.id.screen_ingame_menu, R.id.screen_endgame};
	int active_popup = 0;
	
	Typeface button_font;
	Typeface end_game_font;
	private final int[] GEEK_FONT_TXTS = {R.id.txt_menu_message};
	
	boolean paid_no_ads = false;
	
	/**
	 * Built once for online games with sender, receiver name and regid; each sendMessage writes
	 * its type and payload fields into this same object.
	 */
	JSONObject msg_to_send;
	/**
	 * retry_count is shared by all sends and goes back to 0 after a success or after giving up.
	 */
	private int MAX_CONN_RETRIES = 10;
	private int retry_count = 0;
	
	/**
	 * Copied by each new sendBackground when it is constructed, so a failed send can be repeated
	 * with its own values.
	 */
	private int last_msg_type;
	private Object last_payload;
	
	private RefreshHandler AdsRefresher = new RefreshHandler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        // The title feature must be requested before setContentView adds content, or the window
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_collection);
		
		AyoApplication application = (AyoApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		Resources res = getResources();
		
		commObject = new CommObject(this.getApplicationContext(), mTracker);
		String my_username = commObject.username;
		
		Bundle extras = getIntent().getExtras();
        game_file = extras.getString(Menu.EXTRA_GAME_FILE);
        paid_no_ads = extras.getBoolean(Menu.EXTRA_ADS);
        
      //read the stored game file and its game type
        try {
			File game_f = new File(getFilesDir(), game_file);
			FileReader f_reader = new FileReader (game_f);
			// The whole file is read in one call into a buffer sized from the file length.
			char game_file_data[] = new char [(int) game_f.length()];
			f_reader.read(game_file_data);
			f_reader.close();
			game_file_stored = new JSONObject(String.copyValueOf(game_file_data));
			// The online branch also fills the message template and shows the chat button; the
			// other two branches only set the mode.
			if(((String)game_file_stored.get("game_type")).equals(res.getString(R.string.game_type_online)))
			{
				msg_to_send = new JSONObject();
				msg_to_send.put(JSON_SENDER_NAME, my_username);
				msg_to_send.put(JSON_RECEIVER_NAME, game_file_stored.get("opp_name"));
				msg_to_send.put(JSON_RECEIVER_REGID, game_file_stored.get("opp_regid"));
				game_type = GAME_TYPE_ONLINE;
				game_type_s = "online";
				
				Button chat_b = (Button) findViewById(R.id.bt_chat);
				chat_b.setVisibility(View.VISIBLE);
			}else if(((String)game_file_stored.get("game_type")).equals(res.getString(R.string.game_type_two))) 
			{
				game_type = GAME_TYPE_TWO_PLYR;
				game_type_s = "two player";
			}
			else if(((String)game_file_stored.get("game_type")).equals(res.getString(R.string.game_type_one))) 
			{
				game_type = GAME_TYPE_ONE_PLYR;
				game_type_s = "one player";
			}
		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			errFatalGame();
		} catch (IOException e2) {
			e2.printStackTrace();
			errFatalGame();
		} catch (JSONException e1) {
			e1.printStackTrace();
			errFatalGame();
		}
    
    
	  //setup chat link preference
	chat_noti = getSharedPreferences(CHAT_NOTIFI_PREF, Context.MODE_PRIVATE);
	
	// One editor is kept and reused for every chat-indicator commit.
	chat_editor = chat_noti.edit();
	

        
        
        board = (BoardView) findViewById(R.id.board);
        
        if(game_file_stored !=null)
        {
        	ayoGame = new AyoGame(board, game_file, game_file_stored, this.getApplicationContext(), this, game_type);
        
        // event_id selects the action; data is the played house for moves and the round number for
        // new rounds.
        ayoGame.SetGameEventListener(new AyoGame.OnGameEventListener() {
			
			@Override
			public void OnGameEvent(int event_id, int data) {
				switch(event_id)
				{
					case AyoGame.EVENT_HOUSE_PLAYED: // house clicked
						{
							Log.d(TAG, "house clicked: " + data);
							
							if(game_type == GAME_TYPE_ONLINE)
							{
								// A move message carries the played house to the opponent; the
								// receiver passes it to playOnlineMove.
								sendMessage(Menu.TYPE_MOVE, data);
							}
							
							// Logged in every mode, not only online.
							commObject.analyticsEvent(GamePlay.this, game_type_s, "house_played", null);
						}
						break;
					// With the chat indicator on, opens Chat with the file name, own name and the
					// opponent's name and regid, then clears the indicator both on the board and
					// in preferences.
					case AyoGame.EVENT_MENU: // chat clicked
						{
							if(!chat_indication_showing)
							{
								switchToPopup(R.id.screen_ingame_menu);
							}
							else
							{
								Intent chat_id = new Intent(GamePlay.this, Chat.class);
	    						chat_id.putExtra(Menu.EXTRA_GAME_FILE, game_file);
	    						chat_id.putExtra(GamePlay.JSON_SENDER_NAME, commObject.username);
	    						try {
									chat_id.putExtra(GamePlay.JSON_RECEIVER_NAME, (String)game_file_stored.get("opp_name"));
									chat_id.putExtra(GamePlay.JSON_RECEIVER_REGID, (String)game_file_stored.get("opp_regid"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
	    						startActivity(chat_id);
								board.setChat_notify(false);
								chat_editor.putBoolean(CHAT_NOTIFI_PREF, false);
								chat_editor.commit();
							}
							
						}
						break;
					// With no loaded interstitial, which includes paid games where none was ever
					// requested, the game resumes at once through the same two calls onAdClosed
					// makes.
					case AyoGame.EVENT_AD: // advert display
						{
							// Show interstitial ad
							if (interstitialAd.isLoaded()) {
								interstitialAd.show();
								}
							else
							{
								ayoGame.onAdvertDismissed();
								ayoGame.playStoredPendingMoves(null);
							}

						}
						break;
					// The saved game file is removed; unlike bt_endgame, the chat file is left in
					// place.
					case AyoGame.EVENT_GAME_OVER: // end of game
						{
							switchToPopup(R.id.screen_endgame);
							deleteFile(game_file);
							commObject.analyticsEvent(GamePlay.this, game_type_s, "end_game", null);
						}
						break;
					case AyoGame.EVENT_NEW_ROUND: // new round
						{
							// A data of 3 logs the label "round 3".
							commObject.analyticsEvent(GamePlay.this, game_type_s, "new_round", "round "+ Integer.toString(data));
						}
						break;
				}
				
			}
		});
        }
        else
        {
        	errFatalGame();
        }
       
                
        findViewById(R.id.screen_board).setVisibility(View.VISIBLE);

        
      //setup the notification settings
    	message_pref = getSharedPreferences(GcmIntentService.MESSAGE_PREF, Context.MODE_PRIVATE);
    	// onStart registers the listener again and onStop removes it, so messages are handled only
    	// while the activity is visible.
    	message_pref.registerOnSharedPreferenceChangeListener(message_listener);
		

		
		//setup the pause menu
		button_font = Typeface.createFromAsset(getAssets(), "fonts/geek.ttf");
		end_game_font = Typeface.createFromAsset(getAssets(), "fonts/jungle.ttf");
		TextView winner_name = (TextView) findViewById(R.id.txt_who_won);
		winner_name.setTypeface(end_game_font);
		
		
		for(int id : BUTTONS)
		{
			findViewById(id).setOnClickListener(GamePlay.this);
			
	    	Button temp = (Button)findViewById(id);
	    	
	    	temp.setTypeface(button_font);
	    }	
		findViewById(R.id.bt_resume).setOnClickListener(GamePlay.this);
	    
			
		 
	    for (int id : GEEK_FONT_TXTS)
	    {
	    	TextView temp = (TextView)findViewById(id);
	    	
	    	temp.setTypeface(button_font);
	    }

		// Create an interstitial ad to be used about the game
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		// Paid games never request an interstitial, so EVENT_AD always takes its no-ad branch for
		// them.
		if(!paid_no_ads)
		{
			requestNewInterstitial();
		}
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {

			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

			}

			@Override
			public void onAdOpened() {
				commObject.analyticsEvent(GamePlay.this, "ads", "landscape_interstitial", null);
			}

			@Override
			public void onAdClosed() {
				requestNewInterstitial();
				ayoGame.onAdvertDismissed();
				ayoGame.playStoredPendingMoves(null);
			}

			@Override
			public void onAdLeftApplication() {

			}
		});
		
		//banner ad
		banner_ad = (AdView) findViewById(R.id.boardAd);
		// In paid games the banner is never loaded and the refresh timer never starts.
		if(!paid_no_ads)
		{
			requestNewBanner();
		
			commObject.analyticsEvent(this, "ads", "smart_banner", null);
			AdsRefresher.sleep();
		}
        
    }
    
    private void requestNewInterstitial() {
		 AdRequest adRequest = new AdRequest.Builder().build();
		 interstitialAd.loadAd(adRequest);
	}
    
    private void requestNewBanner()
    {
    	AdRequest adRequest = new AdRequest.Builder().build();
    	banner_ad.loadAd(adRequest);
    }
    
    /**
     * finish() only schedules the close; the caller continues after this returns.
     */
    private void errFatalGame()
    {
    	CharSequence alert_text;
    	int duration = Toast.LENGTH_LONG;
    	alert_text = "There was an error opening the game. Please try again.";
		Toast toast = Toast.makeText(this, alert_text, duration);
		toast.show();
		finish();
    }

	 @Override
		public void onClick(View source) {
			
			switch(source.getId())
			{
				case R.id.bt_pause:
					finish();
					break;
				case R.id.bt_resume:
					switchToPopup(0);
					break;
				case R.id.bt_chat:
					switchToPopup(0);
					Intent chat_i = new Intent(GamePlay.this, Chat.class);
					chat_i.putExtra(Menu.EXTRA_GAME_FILE, game_file);
					chat_i.putExtra(JSON_SENDER_NAME, commObject.username);
					try {
						chat_i.putExtra(JSON_RECEIVER_NAME, (String)game_file_stored.get("opp_name"));
						chat_i.putExtra(JSON_RECEIVER_REGID, (String)game_file_stored.get("opp_regid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(chat_i);
					break;
				// Deletes the game and its chat file, tells an online opponent, then closes.
				case R.id.bt_endgame:
					deleteFile(game_file);
					deleteFile("chat_"+game_file);
					if(game_type == GAME_TYPE_ONLINE)
					{
						// The end-game message tells the opponent the game was ended; it carries
						// only the game file name.
						sendMessage(Menu.TYPE_ENDGAME, 0);
					}
					finish();
					break;
				
				case R.id.bt_finished_game:
					finish();
					break;	
			}
			
			ayoGame.PlaySound(ayoGame.buttonclick);
		}
	 
	 		/**
	 		 * Shows only the popup whose id equals pop_id and hides the rest; 0 hides all. The
	 		 * board ignores input while any popup is showing.
	 		 */
	 		private void switchToPopup(int pop_id)
	 		{
	 			for(int id : POPUP)
				{
					findViewById(id).setVisibility(pop_id==id?View.VISIBLE:View.GONE);
				}
	 			active_popup = pop_id;
	 			
	 			// 0 means no popup is showing
	 			if(active_popup == 0)
				{
					board.disabled = false;
				}
				else
				{
					board.disabled = true;
				}
	 		}
	 		
	 		/**
	 		 * Expects a JSON object with msg_type and payload; invalid JSON falls back to type 0,
	 		 * which does nothing. For a move the payload is the house index passed to
	 		 * playOnlineMove; type 2 closes the activity.
	 		 */
	 		private void handleMessageReceived(String msg)
	 		{
	 			Log.d(TAG, "handle_msg_received: " + msg);
	 			
	 			int msg_id = 0;
	 			Object payload = null;
	 			// create a json object and extract
				JSONObject res_obj;
				try {
					res_obj = new JSONObject(msg);
					msg_id = (Integer)(res_obj.get(JSON_MSG_TYPE));
					payload = res_obj.get(JSON_PAYLOAD);
				} catch (JSONException e) {
					e.printStackTrace();
					msg_id = 0;
				}
				
				//do things according to the type
				switch(msg_id)
				{
					case 0:
							break;
					
					case Menu.TYPE_MOVE:
						ayoGame.playOnlineMove((Integer)payload);
						break;		
					case 2:
						finish();
						break;
						
				}
	 		}
	 		
	 		/**
	 		 * For a move, both the house and the game file name are set; for end-game, only the
	 		 * file name. The type and payload are recorded before the task is created so it can
	 		 * copy them. The task is started even when a JSON put failed.
	 		 */
	 		private void sendMessage(int msg_id, Object payload)
	 		{
	 			//send a message to the opponent
				try {
					msg_to_send.put(JSON_MSG_TYPE, msg_id);
					
					switch(msg_id)
					{
						case Menu.TYPE_MOVE:
							msg_to_send.put(JSON_PAYLOAD, (Integer)payload);
							msg_to_send.put(GamePlay.JSON_GAME_FILE, game_file);
							break;
						case Menu.TYPE_ENDGAME:
							msg_to_send.put(GamePlay.JSON_GAME_FILE, game_file);
							break;	
					}
					last_msg_type = msg_id;
					last_payload = payload;
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only the first array entry, the JSON text, is read by the task.
				new sendBackground().execute(new String[]{msg_to_send.toString(), "", ""});
	 		}
	 		
	 

	 /**
	  * Counterpart of onStop: marks the game active, listens for messages again and logs a screen
	  * view.
	  */
	 @Override
	 public void onStart()
	 {
		 super.onStart();
		 
		 gameActive = true;
		 
		 message_pref.registerOnSharedPreferenceChangeListener(message_listener);
		 
		 Log.i(TAG, "Setting screen name: com.fentador.ayofree.GamePlay");
		 mTracker.setScreenName("com.fentador.ayofree.GamePlay");
		 
		 mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	 }
	 
	 @Override
	 public void onStop()
	 {
		 super.onStop();
		 
		 gameActive = false;
		 
		 message_pref.unregisterOnSharedPreferenceChangeListener(message_listener);
	 }
	 
	 @Override
	 public void onResume()
	 {
		 super.onResume();
		
		 // For online games, when AyoGame allows it, the file is read again and each stored
		 // opponent move in "pending" is played in order; for example, [2, 5] plays house 2 then
		 // house 5. The list is then emptied and saveGame(false) is called.
		 if(game_type == GAME_TYPE_ONLINE && ayoGame.allow_moves_from_onresume)
			 {
			 try {
				 File game_f = new File(getFilesDir(), game_file);
				 FileReader f_reader = new FileReader (game_f);
				  char game_file_data[] = new char [(int) game_f.length()];
				  f_reader.read(game_file_data);
				  f_reader.close();
				  game_file_stored = new JSONObject(String.copyValueOf(game_file_data));
				  JSONArray pending = game_file_stored.getJSONArray("pending"); 
				
				 for(int i = 0; i < pending.length(); i++)
					{
						ayoGame.playOnlineMove((Integer)pending.get(i));
					}
				 game_file_stored.put("pending", new JSONArray());
				 ayoGame.saveGame(false);
			} catch (IOException e) {
			e.printStackTrace();
			} catch (JSONException e1) {
			e1.printStackTrace();
			}
				 
				
			}
		
		// Restores the chat indicator saved in preferences, unmutes sound and cancels all of this
		// app's notifications.
		chat_indication_showing = chat_noti.getBoolean(CHAT_NOTIFI_PREF, false);
		board.setChat_notify(chat_indication_showing);
		ayoGame.pauseSound = false;	
		NotificationManager NotificationMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationMan.cancelAll();
		
	 }
	 
	 @Override
	 public void onBackPressed()
	 {
		 
		 // Back closes an open popup first and leaves the activity only when no popup is showing.
		 if (active_popup != 0)
		 {
			 switchToPopup(0);
		 }
		 else
		 {
			 super.onBackPressed();
		 }
	 }
	 
	 @Override
	 protected void onPause()
	 {
		 super.onPause();
		 
		 ayoGame.pauseSound = true;
	 }
    
    @Override
    protected void onDestroy() {
       super.onDestroy();
       
       // ayoGame is still null when the first game opened could not read its file.
       if(ayoGame != null)
       	ayoGame.pauseSound = true;
       // Setting the banner to null makes RefreshHandler stop rescheduling at its next message.
       banner_ad.destroy();
       banner_ad = null;
       
       board.freeBitmaps();   
    }
    
    /**
     * doInBackground posts the JSON text through CommObject off the UI thread; onPostExecute then
     * runs on the UI thread.
     */
    private class sendBackground extends AsyncTask<String, String, String>
	{
		// The message this task sends, so a retry resends it even after a newer send.
		final int msg_type = last_msg_type;
		final Object payload = last_payload;

		@Override
		protected String doInBackground(String... msg_data) {
			
			return commObject.sendMessage(msg_data[0], "https://game-server.example/route"
        			, true);
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// On failure the same type and payload are resent through sendMessage, which starts a
			// new task. The counter goes 0 to 10 across failures, so one send can try 11 times in
			// all before it gives up and resets.
			if(result == "msg_send_error")
        	{
        		
        		if(retry_count < MAX_CONN_RETRIES)
        		{
        			sendMessage(msg_type, payload);
        			retry_count ++;
        			Log.d(TAG, "conn failed, retrying");
        		}
        		else
        		{
        			retry_count = 0;
        			Log.d(TAG, "conn failed, giving up");
        			commObject.analyticsEvent(GamePlay.this, game_type_s, "send failed", null);
        		}
        	}
        	else
        	{
        		retry_count = 0;
        		Log.d(TAG, "conn passed");
        		commObject.analyticsEvent(GamePlay.this, game_type_s, "send passed", null);
        	}
		}
		
	}
    
    // reloads the banner ad periodically while it exists
    class RefreshHandler extends Handler
    {
       /**
        * Milliseconds between banner reloads, which is one minute.
        */
       int adRefreshRate = 60000;

       @Override
       public void handleMessage(Message msg)
       {
    	   if (banner_ad != null) {
    		   requestNewBanner();
    		
    		   commObject.analyticsEvent(GamePlay.this, "ads", "smart_banner", null);
    		   sleep();
    		 } 
       }

       /**
        * Removing any queued message first keeps at most one refresh scheduled, even when sleep is
        * called repeatedly.
        */
       public void sleep()
       {
           removeMessages(0);
           sendMessageDelayed(obtainMessage(0), adRefreshRate);
       }
    }
}
