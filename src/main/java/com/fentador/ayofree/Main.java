/*
 * A full-screen start screen that updates a few preferences and then forwards to the menu. On
 * create it raises the "prompt_rate" counter up to a limit of 20 and clears the "chat_notifi"
 * flag. If a username is stored but no registration ID, it first fetches a new ID on a background
 * task. Either way, RefreshHandler waits two seconds and then opens the menu activity with
 * "from_notification" false and closes this screen.
 */
package com.fentador.ayofree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Main extends Activity {
    CommObject commObject;
    boolean expired = false;
    final long EXPIRY_TIME = 1393631999000L;

    /**
     * Created as a field, this handler is bound to the thread that builds the activity (the main
     * thread), so its delayed message runs on the UI thread.
     */
    private RefreshHandler sleepHandle = new RefreshHandler();
    Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);

        // Obtain the shared Tracker instance.
        AyoApplication application = (AyoApplication) getApplication();
        mTracker = application.getDefaultTracker();

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        SharedPreferences settings = this.getSharedPreferences("MyPrefsFile",
                Context.MODE_PRIVATE);
        Integer prompt_rate = settings.getInt("prompt_rate", 0);
        // The counter saturates: 19 becomes 20, and a stored 20 stays 20.
        if (prompt_rate < 20) {
            prompt_rate++;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("prompt_rate", prompt_rate);
        editor.commit();

        SharedPreferences chat_noti = this.getSharedPreferences(
                "chat_notifi", Context.MODE_PRIVATE);
        SharedPreferences.Editor c_editor = chat_noti.edit();
        // Cleared on every launch so that no chat-notification flag carries over from an earlier
        // session.
        c_editor.putBoolean("chat_notifi", false);
        c_editor.commit();

        // The CommObject exposes the stored username and regID checked below, along with the
        // registration call.
        commObject = new CommObject(getApplicationContext(), mTracker);
        // If username is not empty then user is probably registered, check if
        // regID is empty
        // and if so user is registered, but is using a new device, if so then
        // re-register regID
        if ((commObject.username != "") && commObject.regID == "") {
            // Registration runs off the main thread, and the two-second delay starts only after it
            // returns, in onPostExecute. Only the first argument, the username, is read.
            new registerBackground().execute(commObject.username, "", "");
        } else {
            sleepHandle.sleep(2000);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("Ayo_Main", "Setting screen name: com.fentador.ayofree.Main");
        mTracker.setScreenName("com.fentador.ayofree.Main");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class registerBackground extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... info) {
            // Runs on a background thread because fetching a registration ID is blocking network
            // work.
            commObject.getNewRegistrationID(info[0]);
            return "";
        }

        @Override
        protected void onPostExecute(String msg) {

            // onPostExecute runs on the UI thread, so the handler is scheduled from the same
            // thread as in the other path.
            sleepHandle.sleep(2000);
        }
    }

    class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Only message 0 is used. Other "what" values are ignored.
            if (msg.what == 0) {

                if (!expired) {
                    Intent intent = new Intent(
                            "android.intent.action.MENU");

                    intent.putExtra("from_notification",
                            false);

                    startActivity(intent);
                    // finish() removes the start screen, so pressing back from the menu does not
                    // return here.
                    finish();
                } else {
                    Toast toast = Toast.makeText(
                            getApplicationContext(),
                            "This test build has expired",
                            Toast.LENGTH_LONG);
                    toast.show();
                }

            }
        }

        public void sleep(long delayMillis) {
            // Removing any pending message 0 first means repeated calls leave exactly one launch
            // scheduled, timed from the latest call.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
}
