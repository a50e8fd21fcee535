/*
 * Shows the chat for one game and keeps its history as a JSON array of objects holding a boolean
 * chat_who (true for this player) and a chat_txt string, stored in a private file named "chat_"
 * plus the game file. onResume rebuilds the message bubbles from that file. insertChat appends to
 * the in-memory array, rewrites the file, sends this player's own messages on a background task
 * that retries on failure, and then adds a bubble. Incoming messages are read from a shared
 * preference value, parsed as JSON, inserted as the other side's messages, and the value is then
 * cleared. The static chatActive flag is true from onStart until onStop.
 */
package com.fentador.ayofree;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends Activity implements View.OnClickListener {
	
	/**
	 * View ids that get this activity as click listener and the button font in onCreate; only the
	 * send button is listed.
	 */
	private final int BUTTONS[] = { R.id.bt_chat_send };
	Typeface button_font;
	/**
	 * Static, so other classes can read whether this screen is between onStart and onStop.
	 */
	public static boolean chatActive = false;
	EditText edit_box;
	/**
	 * Static, set from the launching intent in onCreate; it names the history file and goes out
	 * with every sent message.
	 */
	public static String game_file;
	/**
	 * Built once in onCreate with the sender and receiver fields; every send overwrites the type,
	 * payload and game_file keys on this same object before serializing it.
	 */
	JSONObject msg_to_send;
	
	public static String JSON_CHAT_WHO = "chat_who";
	public static String JSON_CHAT_TEXT = "chat_txt";
	
	LinearLayout holder;
	CommObject commObject;
	SharedPreferences message_pref;
	/**
	 * In-memory history; onResume replaces it with the file contents, insertChat appends to it,
	 * and the file is always rewritten from it.
	 */
	JSONArray chat_obj = new JSONArray();
	Tracker mTracker;

	private final String TAG = "Ayo_Chat";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_layout);
		
		//Google Analytics tracker code
		AyoApplication application = (AyoApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		holder = (LinearLayout) findViewById(R.id.chat_container);
			
		// Get the Intent that started this activity and extract the string
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// The launching intent must carry extras: the game file here and the sender and receiver
		// fields read below.
		game_file = extras.getString(Menu.EXTRA_GAME_FILE);

		commObject = new CommObject(getApplicationContext(), mTracker);
		
		//Set the font
	    button_font = Typeface.createFromAsset(getAssets(), "fonts/geek.ttf");
	    
	    //Prepare the chat message
		msg_to_send = new JSONObject();
		try {
			msg_to_send.put(GamePlay.JSON_SENDER_NAME, extras.getString(GamePlay.JSON_SENDER_NAME));
			msg_to_send.put(GamePlay.JSON_RECEIVER_NAME, extras.getString(GamePlay.JSON_RECEIVER_NAME));
			msg_to_send.put(GamePlay.JSON_RECEIVER_REGID, extras.getString(GamePlay.JSON_RECEIVER_REGID));
		} catch (JSONException e) {}
	    
	    //Set listeners
	    for (int id : BUTTONS) 
	    {
	    	findViewById(id).setOnClickListener(this);
	    	Button temp = ((Button)findViewById(id));
	    	temp.setTypeface(button_font);
	    }
	    
	    //Set header font
	    Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/jungle.ttf");
	    TextView header = ((TextView)findViewById(R.id.chat_name));
	    header.setText(extras.getString(GamePlay.JSON_RECEIVER_NAME));
	    header.setTypeface(tf);
	    
	    //Preference to store new chat messages
	    message_pref = getSharedPreferences(GcmIntentService.MESSAGE_CHAT_PREF, Context.MODE_PRIVATE);
	    // Also registered in onStart; onStop unregisters it, so incoming messages are handled only
	    // while the screen is started.
	    message_pref.registerOnSharedPreferenceChangeListener(message_listener);
	    
	    edit_box = (EditText) findViewById(R.id.et_chat);
	    //set send button text to Send
	    edit_box.setImeActionLabel("Send", 0);
	    edit_box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On a network error the action counts as handled; after a send it returns false,
				// so the editor's default handling still runs.
				boolean handled = false;
				if (!commObject.isConnected()) {
		            Toast toast = Toast.makeText(Chat.this, "Network error. Please retry", Toast.LENGTH_SHORT);
		        	toast.show();
		        	handled = true;
		        }
				else
				{
					// The box is cleared even when empty; empty text is neither stored nor sent.
					String txt = edit_box.getText().toString();
					edit_box.setText("");
					if (!txt.equals("")) {
						insertChat(true, txt);
					}
				}
				return handled;
			}
		});
	}

	void scrolltoBottom()
	{
		// Posting the scroll lets pending layout finish first, so a bubble added just before is
		// included at the bottom.
		final ScrollView scroll = (ScrollView)findViewById(R.id.chat_scroller);		
		scroll.post(new Runnable() { 
			public void run() { 
				scroll.fullScroll(View.FOCUS_DOWN);
			} 
		});
	}
	
	@Override
    public void onResume()
	{
		super.onResume();

		// Clearing first keeps bubbles from piling up, since every resume adds the whole history
		// again.
		holder.removeAllViews();
		
		try {
			File file = new File(getFilesDir(), "chat_" + game_file);
			FileReader fileReader = new FileReader(file);
            // The buffer is sized to the file length and filled in one read. If the file does not
            // exist yet, the exception is swallowed, chat_obj keeps its previous value and no
            // bubbles are shown.
            char[] buf = new char[(int) file.length()];
            fileReader.read(buf);
            fileReader.close();
            chat_obj = new JSONArray(String.copyValueOf(buf));
            boolean me;
            String txt;
			for (int i = 0; i < chat_obj.length(); i++) {
		        JSONObject ob = (JSONObject)chat_obj.get(i);
		        // Each element needs a boolean chat_who and a string chat_txt; a malformed element
		        // ends the loop, and the bubbles added before it stay.
		        me = ob.getBoolean(JSON_CHAT_WHO);
		    	txt = (String)ob.get(JSON_CHAT_TEXT);
		        addChatBubble(me, txt);
			}
		} catch (IOException | JSONException e) { }
		
		scrolltoBottom();
		NotificationManager NotificationMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification from this app, not only chat ones.
		NotificationMan.cancelAll();
	}
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_chat_send:
            	if (!commObject.isConnected()) {
		            Toast toast = Toast.makeText(Chat.this, "Network error. Please retry", Toast.LENGTH_SHORT);
		        	toast.show();
            	}
            	else
            	{
	            	EditText boxt = (EditText) findViewById(R.id.et_chat);
	            	String txt = boxt.getText().toString();
		            boxt.setText("");
	            	if (!txt.equals("")) {
		            	insertChat(true, txt);
	            	}
            	}
            	break;
        }
    }
	
    /**
     * Order matters. The entry is appended, then the whole history is written, then an own message
     * is sent, then the bubble is shown. If the write fails, the entry stays in memory but nothing
     * is sent or shown.
     */
    void insertChat(boolean me, String msg) 
    {
		try {
			//Create a JSONobject and add to JSONArray
			JSONObject ob = new JSONObject();
			ob.put(JSON_CHAT_WHO, me);
			ob.put(JSON_CHAT_TEXT, msg);
			chat_obj.put(ob);
			
			//Write JSONArray to filesystem
			FileOutputStream fos = openFileOutput("chat_" + game_file, Context.MODE_PRIVATE);
			fos.write(chat_obj.toString().getBytes());
			fos.close();
			
			if (me)
			{
	    		//Send the msg over network
				msg_to_send.put(GamePlay.JSON_MSG_TYPE, Menu.TYPE_CHAT);
				msg_to_send.put(GamePlay.JSON_PAYLOAD, msg);
				msg_to_send.put("game_file", game_file);
				// Only the first argument is read by doInBackground; the two empty strings fill
				// the varargs.
				new sendBackground().execute(msg_to_send.toString(), "", "");
			}
			addChatBubble(me, msg);
		} catch (JSONException | IOException e) {}
    }

    void addChatBubble(final boolean me, final String msg)
    {
    	// Posting to the holder runs the inflate and add on the UI thread, whichever thread
    	// insertChat is called from.
    	holder.post(new Runnable() { 
            public void run() { 
            	View view;
            	if (me)
        			view = getLayoutInflater().inflate(R.layout.chat_item_right, null);
            	else
        			view = getLayoutInflater().inflate(R.layout.chat_item_left, null);
        		
        		TextView txt = (TextView)view.findViewById(R.id.chat_text);
        		txt.setText(msg);
        		holder.addView(view);
        		scrolltoBottom();
            } 
        }); 
    }
    
    SharedPreferences.OnSharedPreferenceChangeListener message_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    	// Fires for a change to any key in this file. If the chat key is missing, the default
	    	// "0" is not a JSON object, so parsing fails and the value is then cleared.
	    	String msg = prefs.getString(GcmIntentService.MESSAGE_CHAT_PREF, "0");
	    	if (msg != "") { //New chat msg
	    		try {
					JSONObject packag = new JSONObject(msg);
		    		insertChat(false, (String)packag.get(GamePlay.JSON_PAYLOAD));
				} catch (JSONException e) {}
        		
				//Delete the preference
	    		SharedPreferences.Editor editor = message_pref.edit();
				// Clearing the value marks the message as consumed, so a later change to the
				// preferences does not insert it again.
				editor.putString(GcmIntentService.MESSAGE_CHAT_PREF, ""); 
				editor.commit(); 
	    	}
	    }
	};

	/**
	 * doInBackground does the network send off the UI thread; onPostExecute runs on the UI thread
	 * and decides whether to retry. sent keeps the serialized message for a resend.
	 */
	private class sendBackground extends AsyncTask<String, String, String> {
		String sent;
    	@Override
    	protected String doInBackground(String... info) {
			sent = info[0];
			// The returned string is compared against the marker "msg_send_error" in
			// onPostExecute.
			String msg = commObject.sendMessage(info[0], "http://game-server.example/route", true);            
        	return msg;
    	}

        @Override
        protected void onPostExecute(String msg) {
        	if (msg == "msg_send_error")
        	{
				// The counter is shared by all sends from this screen and resets on success or on
				// giving up. A retry resends the message this task sent.
				if (retry_count < MAX_CONN_RETRIES) {
					
					// Resends at once, with no delay. For a single message with the counter at 0,
					// a failure at counts 0 through 9 triggers ten resends; the next failure at
					// count 10 gives up, for eleven attempts in all.
					new sendBackground().execute(sent, "", "");
					retry_count++;
					Log.d(TAG, "conn failed, retrying");
				}
				else
				{
					retry_count = 0;
					Log.d(TAG, "conn failed, giving up");
        			commObject.analyticsEvent(Chat.this, "chat", "chat_failed", null);
				}
        	}
        	else
        	{	
				retry_count = 0;
				Log.d(TAG, "conn passed");
            	commObject.analyticsEvent(Chat.this, "chat", "chat_sent", null);
        	}
        }
	}

	/**
	 * Limit on resends and the running count; both are instance fields shared by every
	 * sendBackground task of this activity.
	 */
	private int MAX_CONN_RETRIES = 10;
	private int retry_count = 0;

	@Override
	public void onStart() {
		super.onStart();
		chatActive = true;
		//Preference to store new chat messages
	    message_pref.registerOnSharedPreferenceChangeListener(message_listener);

		Log.i(TAG, "Setting screen name: " + getClass().getName());	   
	    mTracker.setScreenName(getClass().getName());
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		chatActive = false;
		
		message_pref.unregisterOnSharedPreferenceChangeListener(message_listener);
	}
}
