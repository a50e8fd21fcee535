/*
 * Plays a bundled demo video as a step-through tutorial: vid_pos holds the stop times in
 * milliseconds, and curr_frame is the index of the stop last reached (-1 before the first).
 * Forward either plays from the current position and pauses at the next stop through a delayed
 * Handler runnable or, while playing, jumps straight to the next stop; backward seeks to the
 * previous stop. A seek always ends in the seek-complete listener, which pauses the video and
 * shows "n/9". A looping theme plays when the sound preference is on, otherwise the video is
 * muted, and an unknown playback error sends the user to the text instructions.
 */
package com.fentador.ayofree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Demo extends Activity {

	VideoView video;
	TextView pos_text;
	MediaPlayer theme;
	boolean soundOn;
	Tracker mTracker;
	
	/**
	 * Nine stops in milliseconds; the counter shows the 1-based index over vid_pos.length.
	 */
	final int vid_pos[] = new int[]{500, 1500, 5770, 19980, 21020, 29870, 32830, 39390, 56120 };
	int curr_frame = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.demo);
        
        //Google Analytics tracker code
		AyoApplication application = (AyoApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
        theme = MediaPlayer.create(this, R.raw.theme);
        theme.setLooping(true);
        SharedPreferences curr_state = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // Sound defaults to on when the "sound" key has never been stored.
        soundOn = curr_state.getBoolean("sound", true);
	    if (soundOn)
	        theme.start();
        
        //Setup video controls
        video = (VideoView) findViewById(R.id.demo_vid);
        
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() { 
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // An unknown error falls back to the text instructions and closes the demo.
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                	Toast toast = Toast.makeText(Demo.this, "Video not supported on this device", Toast.LENGTH_LONG);
                	toast.show();
                	startActivity(new Intent("android.intent.action.INSTRUCTIONS"));
                	finish();
                	return true;
                }
                return false; 
            }
        });

        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.demo));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
        		if (!soundOn) {
                	// Mutes only the video track; the theme player is controlled separately by
                	// soundOn.
                	mp.setVolume(0, 0);
                }
            	
            	mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						video.pause();
						// Runs after each seekTo from seek(); for example, with curr_frame 2 it
						// pauses and shows "3/9".
						pos_text.setText((curr_frame+1) + "/" + vid_pos.length);
				    }
            	});
            }
         });
        
        Button fwd = ((Button)findViewById(R.id.fwd_seek));
        fwd.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// At the last stop while paused, nothing happens. While playing, the pending pause
 				// is cancelled and the video jumps to the next stop. Otherwise playback starts and
 				// a pause is scheduled for the remaining gap: at stop 0 (500 ms), the next stop is
 				// 1500, so the delay is about 1000 ms, and stop_runnable then moves curr_frame to
 				// 1 and shows "2/9".
 				if ((curr_frame == vid_pos.length-1) || video.isPlaying()) {
 					if (video.isPlaying()) {
 						stop.removeCallbacks(stop_runnable);
 						seek(true);
 					}
 				}
 				else {
 					video.start();
 					pauseDelay(vid_pos[curr_frame+1]-video.getCurrentPosition());
 				}
 			}
        });
        Button bkw = ((Button)findViewById(R.id.bkw_seek));
        bkw.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Cancelling first keeps a pending stop_runnable from firing after the seek and
 				// advancing curr_frame a second time.
 				stop.removeCallbacks(stop_runnable);
 				seek(false);
 			}
        });
        Button menu = ((Button)findViewById(R.id.demo_menu));
        menu.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				theme.pause();
 				finish();
 			}
        });
        Button text_ins = ((Button)findViewById(R.id.text_ins));
        text_ins.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				startActivity(new Intent("android.intent.action.INSTRUCTIONS"));
 			}
        });
        
        pos_text = (TextView)findViewById(R.id.seek_pos);
        
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/geek.ttf");
        fwd.setTypeface(tf);
        bkw.setTypeface(tf);
        menu.setTypeface(tf);
        text_ins.setTypeface(tf);
	}
 	
    private void seek(boolean dir) 
    {
    	// Forward stops at the last index and backward stops at index 0; out-of-range requests do
    	// nothing. Playback is started if paused because the seek-complete listener pauses it
    	// again.
    	if (((dir && (curr_frame < vid_pos.length-1)) || (!dir && (curr_frame > 0))))
    	{
 			if (dir)
 				curr_frame++;
 			else
 				curr_frame--;
 			if (!video.isPlaying())
 				video.start();
 			video.seekTo(vid_pos[curr_frame]);
    	}
    }
    
    /**
     * Created during field initialization, so it posts to the thread that built the activity,
     * which lets stop_runnable touch the views.
     */
    Handler stop = new Handler();
    Runnable stop_runnable = new Runnable() {
   	     @Override
   	     public void run() {
			video.pause();
			// The scheduled delay ends at the next stop, so the index moves up one to match it.
			curr_frame++;
			pos_text.setText((curr_frame+1) + "/" + vid_pos.length);
   	     }
   	};
    
	public void pauseDelay(int duration) {
		stop.postDelayed(stop_runnable, duration);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		theme.stop();
    	// The theme player cannot be used after release; onDestroy is its last use.
    	theme.release();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();

		Log.i("Ayo_demo", "Setting screen name: " + getClass().getName());	   
	    mTracker.setScreenName(getClass().getName());
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	 
	@Override
	protected void onStop() {
	    super.onStop();
	    // Paused on both onPause and onStop; onResume restarts it only when sound is on.
	    theme.pause();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    theme.pause();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
    	// Each resume shows the current stop again. The first resume moves from -1 to 500 ms.
    	if (curr_frame >= 0)
    		curr_frame--;
    	seek(true);
	    if (soundOn) {
	        theme.start();
	    }
	}
}
