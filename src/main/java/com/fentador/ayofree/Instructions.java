/*
 * An activity that shows the game's rules as one long text view and offers a back button. Tapping
 * back greys the button text, plays a click if sound is enabled, and finishes the activity. Each
 * time the screen starts, a screen-view hit is sent to the shared analytics tracker from
 * AyoApplication.
 */
package com.fentador.ayofree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Instructions extends Activity {
    /**
     * Read once in onCreate from "MyPrefsFile", defaulting to true, so a sound setting changed
     * elsewhere applies the next time this screen is created.
     */
    boolean soundOn;

    /**
     * Applied to the back button text on tap as pressed feedback, just before the activity
     * finishes.
     */
    int greyColor = Color.rgb(139, 137, 137);
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions);

        AyoApplication application = (AyoApplication) getApplication();
        // The tracker comes from the application object, so every screen reports through the same
        // instance.
        mTracker = application.getDefaultTracker();

        TextView txt = (TextView)findViewById(R.id.txtins);
        txt.setText("The objective of this game is to win holes (called houses) on the board by capturing seeds during each round. \n\n" +
                "RULES:\n" +
                "At the beginning of the game each player owns six houses, and you can only make a move from those six houses unless you win more houses at the end of a round ." +
                "\n\n Make a move by removing the seeds from a house you own and drop them in the anti-clockwise direction (this is called sowing). When the last seed is dropped, if there is more than one seed in that house, repeat the sowing action till there is a case that the last house has" +
                " only one seed then it is the next players turn. These are the conditions for capturing seeds:  \n\n"+
                "1. If you own a house with three seeds and you drop a seed in that house (making a total of four seeds in your house), you can capture those seeds.\n" +
                "2. If you drop one seed in your opponent's house with three seeds (totaling four seeds) your opponent captures all four seeds.\n" +
                "3. However, if you drop a seed into your opponent's house to make a total of four seeds, you can capture all four seeds if " +
                "the seed you drop is the last one you have in hand (this case is different from the second because you're using your last seed to total four in your opponent's house).\n\n" +

                "When there are only 8 seeds left on the board the winner of the next four seeds also collects the last four.\n\n" +

                "At the end of the round, ownership of houses changes depending on how many seeds each player has. The houses the player will have is calculated by dividing the number of seeds won by 4. The player who collects more seeds then has more houses added in the anticlockwise direction.  \n\n"
                + "This game appears simple but requires strategy and planning to win. Playing against the computer will challenge you and provide good practice. \n\n" +
                "" +
                "Note that in the game settings, you can specify how many seeds you want per house. It does not have to be the standard four seeds as described in this instruction page.\n\n" +
                "HEYZAP\n" +
                "Don't forget to always check in using Heyzap!  Heyzap allows you to share your Ayo gaming experience with your friends in the Heyzap community and Facebook and/or Twitter.\n\n" +
                "Enjoy!");
        Typeface.createFromAsset(getAssets(), "fonts/bull.ttf");
        // Linkify.ALL turns any web addresses, emails, phone numbers or map addresses found in the
        // rules text into tappable links.
        Linkify.addLinks(txt, Linkify.ALL);

        soundOn=this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("sound", true);
        // Click sound for the back button

        final MediaPlayer mpbuttonclick=MediaPlayer.create(this,R.raw.button1);
        final Button back1=(Button)findViewById(R.id.back);
        back1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back1.setTextColor(greyColor);
                if(soundOn){
                    // The click sound is started right before finish(), so it may be cut short as
                    // the screen closes.
                    mpbuttonclick.start();
                }
                finish();
            }
        });
        // The button's custom font is loaded from the app's assets.
        Typeface tf2=Typeface.createFromAsset(getAssets(), "fonts/geek.ttf");
        back1.setTypeface(tf2);

    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i("Ayo_ins", "Setting screen name: com.fentador.ayofree.Instructions");
        // The tracker keeps the screen name it is given, so the hit sent next is attributed to
        // this screen.
        mTracker.setScreenName("com.fentador.ayofree.Instructions");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
