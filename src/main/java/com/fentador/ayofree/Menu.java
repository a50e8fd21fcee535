/*
 * Runs the app's main menu: a top menu, a list of saved games and a loading screen, with at most
 * one popup shown over them. Local one- and two-player games are written as JSON files to the
 * app's private storage, and the file name is handed to GamePlay. Online games need a one-time
 * registration first, then an invite or random request. Both of these run on background tasks, and
 * their UI-thread callbacks write the game file and launch GamePlay. The fields active_screen,
 * active_popup and waiting_on_server record which view is shown and whether a server reply is
 * pending; the back button and the enabling of views depend on them.
 */
package com.fentador.ayofree;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that handles every menu button through onClick and handles the option radio buttons
 * through onOptionClicked.
 */
public class Menu extends Activity implements View.OnClickListener {
	
	/**
	 * Analytics tracker taken from the application object; it is given to CommObject and used in
	 * onStart to send a screen view.
	 */
	Tracker mTracker;
	/**
	 * Intent extra keys; this class puts the game file name and the ad flag under the first two
	 * when it starts GamePlay.
	 */
	public static String EXTRA_GAME_FILE = "configs";
	public static String EXTRA_ADS = "ads";
	public static String EXTRA_CHAT_UNREAD = "chat_unread";
	/**
	 * Holds the player's username and registration ID; an empty username means the player has not
	 * registered, so the online button opens the register popup.
	 */
	CommObject commObject;
	/**
	 * Played at the end of every onClick when soundOn is true; released in onDestroy.
	 */
	MediaPlayer buttonclick;
	/**
	 * Background music: looped in onResume when sound is on, paused in onPause and by the
	 * sound-off radio button, released in onDestroy.
	 */
	MediaPlayer theme;
	InterstitialAd interstitialAd;
	
	private final int REQ_PURCHASE_FLOW = 1000;
	/**
	 * Request code passed to the Play Services error dialog in checkPlayServices.
	 */
	private final int REQ_PLAY_SERVICES_CHECK = 1001;
	/**
	 * Each id here gets this activity as click listener and the custom font, so each must be a
	 * Button or the cast in onCreate fails.
	 */
	private final int[] BUTTONS  = {R.id.bt_two_player, R.id.bt_active, R.id.bt_demo,
		R.id.bt_one_player, R.id.bt_options, R.id.bt_random, R.id.bt_start_invite,
		R.id.bt_register, R.id.bt_open_game, R.id.bt_end_game, R.id.bt_onep_play,
		R.id.bt_twop_play, R.id.bt_rate, R.id.bt_online};
	/**
	 * These ids only get the click listener; the cancel_pop ids act like the back button in
	 * onClick.
	 */
	private final int[] ICON_BUTTON = {R.id.cancel_pop1, R.id.cancel_pop2,
			R.id.cancel_pop3, R.id.cancel_pop4, R.id.cancel_pop5, R.id.cancel_pop6,
			R.id.bt_facebook, R.id.bt_twitter};
	final String TAG = "Ayo_Menu";
	/**
	 * Text views that get the same custom font as the buttons.
	 */
	private final int[] GEEK_FONT_TXTS = {R.id.txt_onep_header, R.id.txt_twop_header,
			R.id.header_active_games, R.id.radio_header_diff,
			R.id.radio_who_starts, R.id.radio_seedsper,
			R.id.radio_seedsper2, R.id.radio_sound};
	/**
	 * Full-screen layers; switchToScreen leaves exactly the matching one visible.
	 */
	private final int[] SCREENS = {R.id.screen_top_menu, R.id.screen_active,
			R.id.screen_loading};
	/**
	 * Popups; switchToPopup shows at most one of them, and the id 0 hides them all.
	 */
	private final int[] POPUP = {R.id.screen_invite, R.id.screen_register,
			R.id.screen_resume, R.id.screen_oneplayer, R.id.screen_twoplayer,
			R.id.screen_options, R.id.screen_rate};
	/**
	 * Ids of the screen and popup currently shown; a popup value of 0 means none is open, and
	 * onBackPressed decides what to do from this pair.
	 */
	private int active_screen = 0;
	private int active_popup = 0;
	/**
	 * Permission request codes; only code 2 resumes registration in onRequestPermissionsResult.
	 */
	private final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS_1 = 1;
	private final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS_2 = 2;

	/**
	 * Set to username plus the current time in milliseconds when an invite is sent; onSendComplete
	 * uses it to name the new game file.
	 */
	private String active_game_id;
	private String opened_game_file;
	private View selected_active_game;
	
	// Lists
	private ArrayList<ActiveGame> activeGames = new ArrayList<ActiveGame>();
	
	// variables for services
	Typeface button_font;
	Resources resources;
	/**
	 * Set just before each server request and cleared in onRegistrationComplete and
	 * onSendComplete.
	 */
	boolean waiting_on_server = false;	// for preventing user closing the popup window when waiting on server
	boolean soundOn;
	/**
	 * One editor shared by all methods; puts only reach storage when commit is called, as in
	 * startLocalGame and onOptionClicked.
	 */
	SharedPreferences.Editor settingsEditor;
	/**
	 * Empty for a random opponent; onSendComplete uses it for the unknown-player message and to
	 * choose the analytics label.
	 */
	String opponent_invited;
	/**
	 * Only read in this class: passed to GamePlay as EXTRA_ADS and, while false, lets onCreate
	 * request an interstitial.
	 */
	boolean paid_no_ads = false;
	boolean billing_conn_set = false;
	
	// options in settings
	int opt_diff = 1;
	/**
	 * Appended to the computer's display name, so medium difficulty gives the opponent name
	 * "Computer-M".
	 */
	String opt_comp_suffix = "-E";
	/**
	 * Seeds per house, 4 to 7; the one-player and two-player radio buttons both set this single
	 * field.
	 */
	int opt_num_seeds = 4;
	int opt_starts = 0;		// 0 means Me, 1 means Computer
	/**
	 * Keys of the game JSON written by startLocalGame and onSendComplete and read back by
	 * loadActiveGames.
	 */
	public static final String JSON_GAME_TYPE = "game_type";
	public static final String JSON_PLAYER_ID = "player_id";
	public static final String JSON_CURRENT_PLYER = "current_player";
	public static final String JSON_PENDING_MOVE = "pending";
	public static final String JSON_MY_NAME = "my_name";
	public static final String JSON_OPP_NAME = "opp_name";
	public static final String JSON_IS_GAME_STARTED = "is_game_started";
	public static final String JSON_DIFFICULTY = "diff";
	public static final String JSON_SEEDS_PER_HOUSE = "seeds_per_house";
	public static final String JSON_GAME_ID = "game_id";
	public static final String JSON_STATUS = "game_status";
	public static final String JSON_OPP_REG = "opp_regid";
	public static final int TYPE_START_GAME = 101;
	public static final int TYPE_MOVE = 102;
	public static final int TYPE_ENDGAME = 103;
	public static final int TYPE_CHAT = 104;
	public static final int TYPE_NOTIFI_MSG = 105;
	
	/**
	 * Input filter for the username and invite boxes that keeps only letters, digits, '-', '_' and
	 * '@'; typing "a b!" leaves "ab".
	 */
	InputFilter boxFilter = new InputFilter() { 
		   public CharSequence filter(CharSequence source, int start, int end, 
		        Spanned dest, int dstart, int dend) { 
		    	if (source instanceof SpannableStringBuilder) {
		    		SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
		    		// Walks backwards from end - 1 so that deleting a character does not shift the
		    		// positions still to be checked.
		    		for (int i = end - 1; i >= start; i--) { 
		    			char currentChar = source.charAt(i);
		    			if (!charValid(currentChar)) {
		    				sourceAsSpannableBuilder.delete(i, i+1);
		    			}
		    		}
		    		// Returning the edited source tells the editor to use it in place of the typed
		    		// text.
		    		return source;
		    	} else {
		    		// Builds a new string of the valid characters of source from index 0 up to
		    		// end.
		    		StringBuilder filteredStringBuilder = new StringBuilder();
		    		for (int i = 0; i < end; i++) { 
		    			char currentChar = source.charAt(i);
		    			if (charValid(currentChar)) {
		    				filteredStringBuilder.append(currentChar);
		    			}
		    		}
		    		return filteredStringBuilder.toString();
		    	}
		    }
			// Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII ones.
			private boolean charValid(char x) {
				boolean valid = false;
				if (Character.isLetterOrDigit(x))
					valid = true;	// allowed alphabets and digits
				if (x == '-' || x == '_' || x == '@')
					valid = true; // allowed symbols
				return valid;
			}
		};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, or Android throws an
		// exception.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu_collection);
		
		AyoApplication application = (AyoApplication) getApplication();
	    mTracker = application.getDefaultTracker();
		
		Bundle extras = getIntent().getExtras();
		// A launch from a notification opens the saved games list directly instead of the top
		// menu.
		boolean from_notifi = extras.getBoolean("from_notification");
		if (from_notifi) {
			switchToScreen(R.id.screen_active);
			loadActiveGames();
		} else {
			switchToScreen(R.id.screen_top_menu);
		}
	    
		// Loaded before the loops below, which apply it to the buttons and headers.
		button_font = Typeface.createFromAsset(getAssets(), "fonts/geek.ttf");
         
		resources = getResources();
         
		for (int id: BUTTONS) {
			findViewById(id).setOnClickListener(this);
             
			Button temp = (Button) findViewById(id);
			temp.setTypeface(button_font);
         }
		
	    for (int id: ICON_BUTTON)
			findViewById(id).setOnClickListener(this); 
				
		for (int id: GEEK_FONT_TXTS){
			TextView temp = (TextView) findViewById(id);
			temp.setTypeface(button_font);
		 }
		// Both boxes use the same filter, so usernames typed at registration and at invite time
		// share one character set.
		EditText reg_box = (EditText) findViewById(R.id.et_create_user);
		reg_box.setFilters(new InputFilter[]{boxFilter});
		EditText iv_box = (EditText) findViewById(R.id.et_invite_name);
		iv_box.setFilters(new InputFilter[]{boxFilter});
		
		// Sound defaults to on, and the name boxes are prefilled with the last names used, or with
		// defaults.
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		soundOn = settings.getBoolean("sound", true);
		
		String onep = settings.getString("name", "Player");
		String name1 = settings.getString("name1", "Player1");
		String name2 = settings.getString("name2", "Player2");
		
		EditText onep_et = (EditText) findViewById(R.id.et_one_plyer_name);
		onep_et.setText(onep);
		
		EditText name1_et = (EditText) findViewById(R.id.et_two_plyer_name1);
		name1_et.setText(name1);
		
		EditText name2_et = (EditText) findViewById(R.id.et_two_plyer_name2);
		name2_et.setText(name2);

		// Save settings
		settingsEditor = settings.edit();
		
		// The radio buttons are set to match the saved sound setting.
		if (soundOn) {
			RadioButton on = (RadioButton) findViewById(R.id.radio_soundon);
			on.setChecked(true);
		} else {
			RadioButton off = (RadioButton) findViewById(R.id.radio_soundoff);
			off.setChecked(true);
		}
		
		// Instantiate the common object to be used throughout service
		commObject = new CommObject(getApplicationContext(), mTracker);
		
		buttonclick = MediaPlayer.create(Menu.this, R.raw.button1);
		theme = MediaPlayer.create(Menu.this, R.raw.theme);
		
		// prompt_rate defaults to 1, which counts as a new install; 8 opens the rate popup; 4 or
		// more allows an interstitial to be requested.
		int prompt = settings.getInt("prompt_rate", 1);
		if (prompt == 8) {
			switchToPopup(R.id.screen_rate);
		}
		// The install event label is picked from the build's target string resource.
		if (prompt == 1) {
			// New Installation
			if ("tecno".equals(getResources().getString(R.string.target))) {
				commObject.analyticsEvent(this, "installs", "Tecno New Launch", null);
			} else if ("solo".equals(getResources().getString(R.string.target))) {
				commObject.analyticsEvent(this, "installs", "Solo New Launch", null);
			} else {
				commObject.analyticsEvent(this, "installs", "Google Play New Launch", null);
			}
		}

        // Create the interstitial.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Only the first ad is requested here; after that, onAdClosed requests the next one, so an
        // ad is ready for the next onResume.
        if (!paid_no_ads && (prompt >= 4)) {
        	requestNewInterstitial();
        }
        // When an ad opens, an analytics event is sent; when it closes, the next ad is loaded.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
            }

			@Override
			public void onAdFailedToLoad(int errorCode) {
				
			}

			@Override
			public void onAdOpened() {
				commObject.analyticsEvent(Menu.this, "ads", "portrait_interstitial", null);
			}

			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}

			@Override
			public void onAdLeftApplication() {
			}
        });
        
		boolean newuser_done = settings.getBoolean("newuser_done", false);
		if (prompt == 2 && Build.VERSION.SDK_INT < 23) {
        }
		
	}
 
	/**
	 * Code 2 comes from handleNewRegistration: if the permission is granted, registration
	 * continues; if it is denied or the request is cancelled (empty arrays), a message is shown
	 * through onRegistrationComplete, which also re-enables the register popup.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS_1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
	            }
	            return;
	        }
	        case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS_2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
	            	// permission granted, resume the registration process
	            	setupRegister();
	            } else {
	            	onRegistrationComplete("Please allow the Contacts permission so we can register against your email address.");
	            }
	            return;
	        }
	    }
	}
	
	/**
	 * Loads an ad without showing it; onResume shows it once isLoaded returns true.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build(); 
        interstitialAd.loadAd(adRequest);
	}

	/**
	 * Handles fixed buttons in the switch. Then, because saved game rows get generated ids (101
	 * and up) that no case matches, it searches activeGames for the clicked id. Finally it plays
	 * the click sound.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_active:
				switchToScreen(R.id.screen_active);
				loadActiveGames();
				break;
			case R.id.bt_demo:
				startActivity(new Intent(this, Demo.class));
				break;
			case R.id.bt_facebook:
				Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/example.studio"));
				startActivity(facebookIntent);
				break;
			case R.id.bt_one_player:
				switchToPopup(R.id.screen_oneplayer);
				break;
			case R.id.bt_online:
				// Online play starts with registering once, then inviting.
				if (commObject.username.equals("")) {
					switchToPopup(R.id.screen_register);
				} else {
					((TextView) findViewById(R.id.txt_username)).setText(commObject.username);
					switchToPopup(R.id.screen_invite);
				}
				break;
				
			case R.id.bt_onep_play:
				startLocalGame(1);
				break;
				
			case R.id.bt_options:
				switchToPopup(R.id.screen_options);
				break;
				
			case R.id.bt_random:
				handleInviteOpponent(true);
				break;
			// Opens the store page for rating, then closes the rate popup.
			case R.id.bt_rate:
				Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.fentador.ayofree"));
				startActivity(rateIntent);
				switchToPopup(0);
				break;
			case R.id.bt_register:
				handleNewRegistration();
				break;
				
			case R.id.bt_start_invite:
				handleInviteOpponent(false);
				break;
				
			case R.id.bt_twitter:
				Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/example_dev"));
				startActivity(twitterIntent);
				break;
			case R.id.bt_two_player:
				switchToPopup(R.id.screen_twoplayer);
				break;
				
			case R.id.bt_twop_play:
				startLocalGame(2);
				break;
				
			// Every popup cancel icon behaves like the back button, which respects
			// waiting_on_server.
			case R.id.cancel_pop1:
			case R.id.cancel_pop2:
			case R.id.cancel_pop3:
			case R.id.cancel_pop4:
			case R.id.cancel_pop5:
			case R.id.cancel_pop6:
				onBackPressed();
				break;
		}
		for (ActiveGame game: activeGames) {
			if (game.id == v.getId()) {
				SharedPreferences chat_noti = getSharedPreferences("chat_notifi", Context.MODE_PRIVATE);
				// reset the chat notification for this match
				boolean notify_chat = false;
				// A status containing "Tap to delete" marks a finished entry; clicking it removes
				// the row and deletes both the game file and its chat file.
				if (game.status.contains("Tap to delete") == true) {		// the entry asks for delete confirmation, so remove it
					LinearLayout holder = (LinearLayout) findViewById(R.id.active_holder);
					holder.removeView(v);
					deleteFile(game.file);
					deleteFile("chat_" + game.file);
				} else {
					// Any other row opens the game. The chat_notifi flag is stored as true only if
					// the status says a message was sent. The loading screen is shown so that
					// onResume returns to the refreshed list.
					switchToScreen(R.id.screen_loading);
					if (game.status.contains("sent a message") == true) {
						notify_chat = true;
					}
					SharedPreferences.Editor editor = chat_noti.edit();
					editor.putBoolean("chat_notifi", notify_chat);
					editor.commit();
					Intent intent = new Intent(this, GamePlay.class);
					intent.putExtra(Menu.EXTRA_GAME_FILE, game.file);
					intent.putExtra(Menu.EXTRA_ADS, paid_no_ads);
					startActivity(intent);
					switchToPopup(0);
				}
			}
		}
		
		if (soundOn)
			buttonclick.start();
	}
	
	/**
	 * Returns the name of the last Google account that matches the email pattern, or "none" if
	 * none matches; reading accounts needs the GET_ACCOUNTS permission.
	 */
	private String getEmail() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		String email = "none";
		for (Account account : accounts) {
		  if (emailPattern.matcher(account.name).matches()) {
			email = account.name;
		  }
		}
		return email;
	}
	
	/**
	 * Click handler for the option radio buttons; seed and difficulty choices stay in fields until
	 * a game starts, while the sound choice is committed at once and starts or pauses the music.
	 */
	public void onOptionClicked(View v) {
	    // Check which radio button was clicked
	    switch(v.getId()) {
	        case R.id.radio_4:
	        case R.id.radio_4_2p:
	        	opt_num_seeds = 4;
	            break;
	        case R.id.radio_5:
	        case R.id.radio_5_2p:
	        	opt_num_seeds = 5;
	            break;
	        case R.id.radio_6:
	        case R.id.radio_6_2p:
	        	opt_num_seeds = 6;
	            break;
	        case R.id.radio_7:
	        case R.id.radio_7_2p:
	        	opt_num_seeds = 7;
	            break;
	            
	        case R.id.radio_easy:
	        	opt_diff = 1;
	        	opt_comp_suffix = "-E";
	            break;
	        case R.id.radio_med:
	        	opt_diff = 2;
	        	opt_comp_suffix = "-M";
	            break;
	        case R.id.radio_hard:
	        	opt_diff = 3;
	        	opt_comp_suffix = "-H";
	            break;
	            
	        case R.id.radio_me:
	        	opt_starts = 0;
	            break;
	        case R.id.radio_computer:
	        	opt_starts = 1;
	            break;
	            
	        case R.id.radio_soundon:
	        	settingsEditor.putBoolean("sound", true);
				settingsEditor.commit();
				soundOn = true;
				theme.start();
	        	break;
	        	
	        case R.id.radio_soundoff:
	        	settingsEditor.putBoolean("sound", false);
				settingsEditor.commit();
				soundOn = false;
				theme.pause();
	        	break;
	    }
	}
	
	/**
	 * Starts a game against the computer when what is 1, and a two-player game when what is 2. An
	 * empty name returns without any message. Otherwise it writes the options to a new JSON file
	 * named "active_" plus the current time in milliseconds, then opens GamePlay with that file
	 * name.
	 */
	private void startLocalGame(int what) {
		JSONObject store = new JSONObject();
		// Player 1 name
		EditText p1 = (EditText) findViewById(R.id.et_two_plyer_name1);
		EditText p2 = (EditText) findViewById(R.id.et_two_plyer_name2);
		EditText p11 = (EditText) findViewById(R.id.et_one_plyer_name);
		String p1s = p1.getText().toString();
		String p2s = p2.getText().toString();
		String p11s = p11.getText().toString();
		try {
			if (what == 2) {
				if (p1s.equals("") || p2s.equals(""))
					return;
			    store.put(JSON_MY_NAME, p1s);
			    store.put(JSON_OPP_NAME, p2s);
			    // Player id -1 marks the two-player game; the one-player branch uses 0.
			    store.put(JSON_PLAYER_ID, -1);
			    store.put(JSON_GAME_TYPE, resources.getString(R.string.game_type_two));
			    
			    settingsEditor.putString("name1", p1s);
			    settingsEditor.putString("name2", p2s);
			    commObject.analyticsEvent(this, "menu", "two_player_start", null);
			} else if (what == 1) {
				if (p11s.equals(""))
					return;
				store.put(JSON_MY_NAME, p11s);
			    store.put(JSON_OPP_NAME, "Computer" + opt_comp_suffix);
			    store.put(JSON_PLAYER_ID, 0);
			    store.put(JSON_GAME_TYPE, resources.getString(R.string.game_type_one));
			    
			    settingsEditor.putString("name", p11s);
			    commObject.analyticsEvent(this, "menu", "one_player_start", null);
			}
		    // Common fields: the current player comes from the "who starts" option, so 1 means the
		    // computer moves first.
		    store.put(JSON_IS_GAME_STARTED, false);
		    store.put(JSON_CURRENT_PLYER, opt_starts);
		    store.put(JSON_DIFFICULTY, opt_diff);
		    store.put(JSON_SEEDS_PER_HOUSE, opt_num_seeds);
		    // ignore status here
		    
		    settingsEditor.commit();
	        
	        String game_file = "active_" + String.valueOf(System.currentTimeMillis());
		    FileOutputStream fos = openFileOutput(game_file, Context.MODE_PRIVATE);
		    fos.write(store.toString().getBytes());
		    fos.close();
		    // The popup is closed before the loading screen is shown, so the new screen is enabled
		    // again.
		    switchToPopup(0);
			switchToScreen(R.id.screen_loading);
			// Launch game activity
			Intent intent = new Intent(this, GamePlay.class);
			intent.putExtra(EXTRA_GAME_FILE, game_file);
			intent.putExtra(EXTRA_ADS, paid_no_ads);
			startActivity(intent);
		} catch (JSONException e) {
			// Could not create the resume
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Load active games and list them in the active games screen
	private void loadActiveGames() {
		JSONObject jfile;
		LinearLayout holder = (LinearLayout) findViewById(R.id.active_holder);
		holder.removeAllViews();
		activeGames.clear();
	    String[] list = this.fileList();
	    int view_id = 100;
	    for (int i = list.length - 1; i >= 0 ; i--) {
		    try {
			    File file = new File(getFilesDir(), list[i]);
			    FileReader fileReader = new FileReader(file);
				// Reads the whole file in one call into a buffer sized from its length.
				char[] buf = new char[(int) file.length()];
				fileReader.read(buf);
				fileReader.close();
				jfile = new JSONObject(String.copyValueOf(buf));
				final View view = getLayoutInflater().inflate(R.layout.active_item, null);
				// view ids start at 101
				view.setId(++view_id);
				String type = (String) jfile.get(JSON_GAME_TYPE);
				String opp = (String) jfile.get(JSON_OPP_NAME);
				String myname = (String) jfile.get(JSON_MY_NAME);
				String statust = (String) jfile.get(JSON_STATUS);
				TextView game_t = (TextView) view.findViewById(R.id.game_type);
				game_t.setText(type);
				game_t.setTypeface(button_font);
				TextView player = (TextView) view.findViewById(R.id.player);
				player.setText(myname + " vs " + opp);
				TextView status = (TextView) view.findViewById(R.id.status);
				// An empty status collapses the status line to zero height instead of showing a
				// blank line.
				if (statust.equals(""))
					status.setHeight(0);
				else
					status.setText(statust);
				view.setOnClickListener(Menu.this);
				holder.addView(view);
				activeGames.add(new ActiveGame(view.getId(), list[i], statust));
			    } catch (FileNotFoundException e) {
				e.printStackTrace();
			    } catch (JSONException e) {
				e.printStackTrace();
			    } catch (IOException e) {
				e.printStackTrace();
			    }
	    }
	    TextView activs = (TextView) findViewById(R.id.txt_no_active_games);
        // The "no active games" text is visible only when no file could be listed.
        if (activeGames.size() != 0) {
        	// there should be active games in the display
        	activs.setVisibility(View.GONE);
        } else {
        	// no active games
        	activs.setVisibility(View.VISIBLE);
        }
	}
	
	// for inviting an opponent by a name
	// or for playing a random opponent
	private void handleInviteOpponent(boolean random) {
		String opp_name;
		if (random == true) {
			opp_name = "";
		} else {
			EditText opponent = (EditText) findViewById(R.id.et_invite_name);
			opp_name = opponent.getText().toString();
			if (opp_name.equals(commObject.username) || opp_name.length() < 3 || opp_name.length() > 10) {
				// Player can't play against himself, and probably never will. Or for an empty name for that matter!
				TextView name = (TextView) findViewById(R.id.txt_invite_message);
				name.setText("Could not find " + opp_name + ". Please try another username");
				return;
			}
		}
		opponent_invited = opp_name;
		
		TextView name = (TextView) findViewById(R.id.txt_invite_message);
		name.setText(R.string.txt_searching);
		enableScreen(findViewById(R.id.screen_invite), false);
		active_game_id = commObject.username + String.valueOf(System.currentTimeMillis());
		String data = "data=" + opp_name + "|" + commObject.username + "|" + commObject.regID + "|" + active_game_id;
		waiting_on_server = true;
		new sendMessage().execute(new String[]{data, "", ""});
	}
	
	/**
	 * Changes only the screen layers; the popup state is left as it is.
	 */
	private void switchToScreen(int screen_id) {
		active_screen = screen_id;
		
		for (int id: SCREENS)
			findViewById(id).setVisibility((screen_id == id) ? View.VISIBLE : View.GONE);
	}
	
	// shows the given popup (0 hides all) and disables the screen behind it
	private void switchToPopup(int pop_id) {
		active_popup = pop_id;
		
		for (int id: POPUP)
			findViewById(id).setVisibility((pop_id == id) ? View.VISIBLE : View.GONE);
		// The screen behind a popup is disabled so it cannot be tapped, and closing every popup
		// (id 0) enables it again.
		if (pop_id == 0) {
			enableScreen(findViewById(active_screen), true);
		} else {
			enableScreen(findViewById(active_screen), false);
		}
		// Each time the invite or register popup opens, its message is reset, so an earlier error
		// does not remain.
		if (active_popup == R.id.screen_invite) {
			TextView invite_message = (TextView) findViewById(R.id.txt_invite_message);
			invite_message.setText(R.string.txt_friends_username);
		} else if (active_popup == R.id.screen_register) {
			TextView reg_message = (TextView) findViewById(R.id.txt_register_message);
			reg_message.setText(R.string.txt_create_msg);
		}
	}
	
	// recursively enables or disables every view under the given one
	private void enableScreen(View view, boolean enable) {
		// Only leaf views get setEnabled; the ViewGroup containers themselves keep their enabled
		// state.
		if (view instanceof ViewGroup) {
		    ViewGroup viewgroup = (ViewGroup) view;
		    for (int i = 0; i < viewgroup.getChildCount(); i++) {
		        enableScreen(viewgroup.getChildAt(i), enable);
		    }
		} else {
		    view.setEnabled(enable);
		}
	}
	
	/**
	 * Below API 23, permissions are granted at install, so registration goes ahead. On newer
	 * versions, GET_ACCOUNTS is requested at runtime if needed, and the answer arrives in
	 * onRequestPermissionsResult with code 2.
	 */
	public void handleNewRegistration() {
		if (Build.VERSION.SDK_INT < 23) {
			setupRegister();
		} else {
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.GET_ACCOUNTS},
		                MY_PERMISSIONS_REQUEST_GET_ACCOUNTS_2);
			} else {
				setupRegister();
			}
		}
	}
	
	/**
	 * Accepts names of 3 to 10 characters (the input filter already limits which characters). It
	 * disables the register popup and starts registerBackground; onRegistrationComplete re-enables
	 * the popup.
	 */
	private void setupRegister() {
		TextView message = (TextView) findViewById(R.id.txt_register_message);
		EditText name_box = (EditText) findViewById(R.id.et_create_user);
		String name = name_box.getText().toString();
		
		if (name.length() >= 3 && name.length() <= 10) {
			enableScreen(findViewById(R.id.screen_register), false);
			message.setText(R.string.txt_creating);
			waiting_on_server = true;
			new registerBackground().execute(new String[]{name, "", ""});
		} else {
			message.setText(R.string.txt_create_error_invalid);
		}
	}
	
	// called once registration has finished or could not start
	void onRegistrationComplete(String response) {
		TextView message = (TextView) findViewById(R.id.txt_register_message);
		// The default message is set first and is replaced below when the response is an error
		// text.
		message.setText(R.string.txt_create_msg);
		enableScreen(findViewById(R.id.screen_register), true);
		waiting_on_server = false;
		// "0" means success; any other response is shown as the error message.
		if (!"0".equals(response)) {
			message = (TextView) findViewById(R.id.txt_register_message);
			message.setText(response);
		} else {
			TextView name = (TextView) findViewById(R.id.txt_username);
			name.setText(commObject.username);
			switchToPopup(R.id.screen_invite);
			commObject.analyticsEvent(this, "menu", "registration", null);
		}
	}
	
	// for checking if we have been able to send the message to the server for invite or random
	private void onSendComplete(String response) {
		String game_file = "";
		int code;
		try {
			// parse the response (i.e. check the status code)
			JSONObject resp = new JSONObject(response);
						
			JSONArray chat = new JSONArray();
			code = (Integer) resp.get("code");
			resp.put(Menu.JSON_GAME_TYPE, resources.getString(R.string.game_type_online));
			resp.put(Menu.JSON_PLAYER_ID, 0);
			resp.put(Menu.JSON_CURRENT_PLYER, 0);
			resp.put(Menu.JSON_PENDING_MOVE, new JSONArray());
			resp.put(Menu.JSON_MY_NAME, commObject.username);
			resp.put(Menu.JSON_IS_GAME_STARTED, false);
			resp.put(Menu.JSON_DIFFICULTY, 0);
			resp.put(Menu.JSON_SEEDS_PER_HOUSE, 4);
			// An empty status makes loadActiveGames collapse the status line for this game.
			resp.put(Menu.JSON_STATUS, "");
			if (code == 0) {
				game_file = "active_" + active_game_id;
				FileOutputStream fos = openFileOutput(game_file, Context.MODE_PRIVATE);
				fos.write(resp.toString().getBytes());
				fos.close();
				
				fos = openFileOutput("chat_" + game_file, Context.MODE_PRIVATE);
				fos.write(chat.toString().getBytes());
				fos.close();
			}
			
			Log.d(TAG, resp.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			code = -1;
		} catch (IOException e) {
			e.printStackTrace();
			code = -1;
		}
		
		if (code == 0) {
			switchToPopup(0);
			switchToScreen(R.id.screen_loading);
			
			Intent intent = new Intent(this, GamePlay.class);
			intent.putExtra(EXTRA_GAME_FILE, game_file);
			intent.putExtra(EXTRA_ADS, paid_no_ads);
			startActivity(intent);
			
			// An empty invited name means the request was for a random opponent.
			if (opponent_invited.equals("")) {
				commObject.analyticsEvent(this, "menu", "random_game", null);
			} else {
				commObject.analyticsEvent(this, "menu", "invited_game", null);
			}
		} else if (code == 1) {
			// unknown player
			TextView name = (TextView) findViewById(R.id.txt_invite_message);
			name.setText(String.format(resources.getString(R.string.txt_unknown_player), opponent_invited));
		} else if (code == 2) {
			// random player not available
			TextView name = (TextView) findViewById(R.id.txt_invite_message);
			name.setText("We will let you know when a random player becomes available");
		} else if (code == -1) {
			TextView name = (TextView) findViewById(R.id.txt_invite_message);
			name.setText(R.string.txt_connection_err);
		}
		enableScreen(findViewById(R.id.screen_invite), true);
		waiting_on_server = false;
	}
	
	/**
	 * Sends the invite body on a worker thread; onPostExecute runs on the UI thread, so
	 * onSendComplete can touch views. Only the first parameter is used.
	 */
	private class sendMessage extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... message) {
			return commObject.sendMessage(message[0], "https://gamer1.example/startgame", false);
		}
		 
		@Override
		protected void onPostExecute(String message) {
			onSendComplete(message);
		}
	}
	
	/**
	 * Registers the given username on a worker thread and passes the server's reply to
	 * onRegistrationComplete on the UI thread.
	 */
	private class registerBackground extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... username) {
			String response = commObject.getNewRegistrationID(username[0]);
			return response;
		}
		 
		@Override
		protected void onPostExecute(String msg) {
			onRegistrationComplete(msg);
		}
	}

	/**
	 * Links one list row's generated view id to its game file name and the status text that
	 * onClick checks.
	 */
	private class ActiveGame {
		public int id;
		public String file, status;
		
		ActiveGame (int idl, String filel, String displayl) {
			id = idl;
			file = filel;
			status = displayl;
		}
	}
	
	/**
	 * With no popup, the saved games list goes back to the top menu and the top menu closes the
	 * activity. An open popup closes unless a server reply is pending. The loading screen without
	 * a popup does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (active_screen == R.id.screen_active && active_popup == 0) {
			switchToScreen(R.id.screen_top_menu);
		} else if (active_screen == R.id.screen_top_menu && active_popup == 0) {
			finish();
		} else if (active_popup != 0 && !waiting_on_server) {
			switchToPopup(0);
		}
	}   
	
	@Override
	public void onResume() {
		super.onResume();
		// Returning from GamePlay leaves the loading screen; the list is shown and a loaded
		// interstitial is displayed.
		if (active_screen == R.id.screen_loading) {
			switchToScreen(R.id.screen_active);
			
            if (interstitialAd.isLoaded()) {
            	interstitialAd.show();
            }
		}
	    // This also runs just after the branch above, because switchToScreen has already changed
	    // active_screen, so the list shows any game changes.
	    if (active_screen == R.id.screen_active) {
			loadActiveGames();
		}
	    
	    if (soundOn) {
			theme.start();
			theme.setLooping(true);
		}
	    
        // Clears every notification this app has posted, since the menu is now in front.
        NotificationManager NotificationMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    // Cancel added notification
	    NotificationMan.cancelAll();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The music is paused even with sound off; pausing a player that is not playing is
		// harmless here.
		theme.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		buttonclick.release();
		theme.release();
	}
	
	@Override
	protected void onStart() {
	  super.onStart();
	  // Start analytics station here 
      Log.i(TAG, "Setting screen name: " + getClass().getName());
      mTracker.setScreenName("com.fentador.ayofree.Menu");
      mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	}
	
	/**
	 * Posts an email value to the new-user endpoint; a reply starting with "success" sets
	 * newuser_done so the step is recorded in preferences.
	 */
	private class newUser extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... email) {
			String response = commObject.sendMessage(email[0], "https://web.example/newuser", false);
			return response;
		}
		 
		@Override
		protected void onPostExecute(String msg) {
			// Replies shorter than seven characters are ignored, which also keeps substring(0, 7)
			// from throwing.
			if (msg.length() < 7) {
				// error has occured
			} else {
				if (msg.substring(0, 7).equals("success")) {
					settingsEditor.putBoolean("newuser_done", true);
					settingsEditor.commit();

					Log.d("aresponse", "ret_val: " + msg.substring(0, 7));
				}
			}
		}
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Returns true only when Play Services reports SUCCESS. For a recoverable error, the error
		// dialog opens under REQ_PLAY_SERVICES_CHECK, and a NoClassDefFoundError while building it
		// is caught and logged. Any other error is only logged.
		boolean required = true;
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        	try {
	        		GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    REQ_PLAY_SERVICES_CHECK).show();
	        	} catch (NoClassDefFoundError e) {
	        		Log.d(TAG, "This device is not supported for online play");
	        	}
	        } else {
	            Log.d(TAG, "This device is not supported for online play");
	        }
	        required = false;
	    }
	    return required;
	}
}
