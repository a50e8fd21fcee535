/*
 * Handles incoming cloud messages and routes each one by its integer "type" extra. A start-game
 * message creates a fresh game file "active_<game_id>" and an empty chat file
 * "chat_active_<game_id>", then notifies the user. Move and chat messages go straight to the open
 * game or chat screen through SharedPreferences when that screen shows the same game file.
 * Otherwise they are appended to the game's files on disk, the status line is updated, and a
 * notification is posted. Every intent, handled or not, ends by releasing the wake lock held by
 * MessageReceiver.
 */
package com.fentador.ayofree;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Every notification uses this one ID, so each new notification replaces the one before it
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Serves both as the SharedPreferences file name and as the key inside it that receives game
     * packages.
     */
    public static String MESSAGE_PREF = "message";
    /**
     * Likewise the file name and key that receive chat packages for an open chat screen.
     */
    public static String MESSAGE_CHAT_PREF = "chat_message";
    public static String MESSAGE_TYPE = "type";
    private final String TAG = "Ayo_GCM";
    private NotificationManager mNotificationManager;

    Resources resources;
    /**
     * Resolved once per service instance; sendNotification attaches this default notification
     * sound.
     */
    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent delivers its data as string extras: "type", "package", and for a new game
        // "opp_name", "opp_regid" and "game_id".
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        CommObject commObject = new CommObject(getApplicationContext(), null);
        resources = getResources();

        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                /* probably need to inform user of send error */
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Post notification of received message.
                Log.d(TAG, "Received: " + intent.getExtras().toString());

                SharedPreferences message_pref = getSharedPreferences(
                        MESSAGE_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = message_pref.edit();

                SharedPreferences message_chat_pref = getSharedPreferences(
                        MESSAGE_CHAT_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor chat_editor = message_chat_pref
                        .edit();

                // All routing below depends on this number, which is compared against the
                // Menu.TYPE_* constants.
                int type = Integer.parseInt(extras.getString(MESSAGE_TYPE));

                Log.d(TAG, "type: " + type + " game_state: " + GamePlay.gameActive);


                // Strategy:
                // if game view is visible or this is a menu screen
                // (ie starting game & ending game)
                // saves package to file associated to that game as unread
                // package
                // and sends notification to game or menu screen with
                // notification type
                // as msg data
                // if game is not visible
                // create notification and append any game status view
                JSONObject recv_pkg;
                String game_file = "";
                // Stays -1 when the package cannot be parsed or has no payload key; in that case
                // -1 is what a move queues into "pending".
                Object retreived = -1;

                // A start-game message carries no "package", so parsing is skipped. For every
                // other type, game_file becomes the name used to pick the branch and the file
                // below.
                if (type != Menu.TYPE_START_GAME) { // not a new game
                    try {
                        recv_pkg = new JSONObject(extras.getString("package"));
                        game_file = (String) recv_pkg.get("game_file");
                        retreived = recv_pkg.get(GamePlay.JSON_PAYLOAD);
                    } catch (JSONException e1) {
                    }
                }

                // The file names built here chain with the chat branch: for game_id "42", this
                // writes "active_42" and "chat_active_42", and a later chat whose game_file is
                // "active_42" reads "chat_" + "active_42".
                if (type == Menu.TYPE_START_GAME) { // initial receipt of game
                    // A new game record starts with an empty "pending" queue of moves not yet
                    // applied and an empty "game_status" that later branches append to.
                    JSONObject gameFile = new JSONObject();
                    try {
                        gameFile.put("pending", new JSONArray());
                        gameFile.put("opp_name", extras.getString("opp_name"));
                        gameFile.put("opp_regid", extras.getString("opp_regid"));
                        gameFile.put("game_type",
                                resources.getString(R.string.game_type_online));

                        // got this from another player therefore you are
                        // player 1
                        gameFile.put("player_id", 1);

                        gameFile.put("current_player", 0); // default first to start
                        gameFile.put("my_name", commObject.username);
                        gameFile.put("is_game_started", false);
                        gameFile.put("diff", 0); // difficulty
                        gameFile.put("seeds_per_house", 4); // 4 seeds per house
                        gameFile.put("game_status", "");

                        // MODE_PRIVATE overwrites an existing file. A repeated
                        // 101 for the same game_id resets both the state and the chat.
                        FileOutputStream fos = openFileOutput(
                                "active_" + extras.getString("game_id"), Context.MODE_PRIVATE);
                        fos.write(gameFile.toString().getBytes());
                        fos.close();

                        JSONArray chat = new JSONArray();
                        fos = openFileOutput(
                                "chat_active_" + extras.getString("game_id"), Context.MODE_PRIVATE);
                        fos.write(chat.toString().getBytes());
                        fos.close();
                    } catch (JSONException e) {
                    } catch (IOException e) {
                    }

                    // The notification is posted even when writing the files failed, because both
                    // exceptions are swallowed above.
                    sendNotification(
                            extras.getString("opp_name")
                                    + " started a game with you", true);
                } else if (type == Menu.TYPE_MOVE && GamePlay.gameActive
                        && GamePlay.game_file.equals(game_file)) {
                    // The game for this file is open, so the raw package is stored under the
                    // "message" key instead of the file. Nothing is queued in "pending" and no
                    // notification is posted. commit() writes synchronously before the wake lock
                    // is released.
                    editor.putString(MESSAGE_PREF, extras.getString("package"));
                    editor.commit();

                    Log.d(TAG,
                            "committed msg_received: "
                                    + extras.getString("package"));
                } else if (type == Menu.TYPE_MOVE && (!GamePlay.gameActive
                        || !GamePlay.game_file.equals(game_file))
                        && isFileName(game_file)) {
                    // The game is not on screen. The opponent's payload is queued on the file's
                    // "pending" array, the status gains at most one "has played" line, and the
                    // user is notified.
                    try {
                        File file = new File(getFilesDir(), game_file);
                        FileReader fileReader = new FileReader(file);
                        // The buffer is sized from the file length so that one read() loads the
                        // whole JSON text.
                        char[] chars = new char[(int) file.length()];
                        fileReader.read(chars);
                        fileReader.close();

                        JSONObject game = new JSONObject(String.copyValueOf(chars));
                        JSONArray pending = (JSONArray) game.get("pending");
                        pending.put(retreived);
                        game.put("pending", pending);

                        // Status lines are separated by newlines. Starting from "X sent a
                        // message", a move makes it "X sent a message\nX has played".
                        String curr_stat = (String) game.get("game_status");
                        if (!curr_stat.equals(""))
                            curr_stat += "\n";

                        // Repeated moves add no second "has played" line. In that case put() is
                        // skipped, so the extra newline is never saved.
                        if (!curr_stat.contains("has played")) {
                            game.put(
                                    "game_status",
                                    curr_stat
                                            + (String) game.get("opp_name")
                                            + " has played");

                        }

                        // MODE_PRIVATE replaces the whole file, so the complete updated game
                        // object is written back.
                        FileOutputStream fos = openFileOutput(game_file, Context.MODE_PRIVATE);
                        fos.write(game.toString().getBytes());
                        fos.close();

                        sendNotification(
                                (String) game.get("opp_name") + " has played",
                                true);
                    } catch (IOException e) {
                    } catch (JSONException e) {
                    }
                } else if (type == Menu.TYPE_ENDGAME && isFileName(game_file)) { // opponent left the game
                    try {
                        File file = new File(getFilesDir(), game_file);
                        FileReader fileReader = new FileReader(file);
                        char[] chars = new char[(int) file.length()];
                        fileReader.read(chars);
                        fileReader.close();

                        JSONObject game = new JSONObject(String.copyValueOf(chars));
                        String curr_stat = (String) game.get("opp_name")
                                + " left the game\nTap to delete";
                        game.put("game_status", curr_stat);

                        FileOutputStream fos = openFileOutput(game_file, Context.MODE_PRIVATE);
                        fos.write(game.toString().getBytes());
                        fos.close();
                    } catch (IOException e) {
                    } catch (JSONException e) {
                    }
                } else if (type == Menu.TYPE_CHAT && Chat.chatActive
                        && Chat.game_file.equals(game_file)) { // chat message in current game
                    // The chat for this game is open, so the package goes through the chat
                    // preferences and is not saved to the chat file here.
                    chat_editor.putString(MESSAGE_CHAT_PREF,
                            extras.getString("package"));
                    chat_editor.commit();

                    Log.d(TAG,
                            "committed msg_received: "
                                    + extras.getString("package"));
                } else if (type == Menu.TYPE_CHAT && (!Chat.chatActive
                        || !Chat.game_file.equals(game_file))
                        && isFileName(game_file)) {
                    // notification, save the message to the game file and save
                    // the message to a chat file as well
                    try {
                        // The chat history lives in "chat_" plus the game file name, as a JSON
                        // array of entries.
                        File file = new File(getFilesDir(), "chat_" + game_file);
                        FileReader fileReader = new FileReader(file);
                        char[] chars = new char[(int) file.length()];
                        fileReader.read(chars);
                        fileReader.close();

                        JSONArray chat_obj = new JSONArray(String.copyValueOf(chars));
                        JSONObject packag = new JSONObject(
                                extras.getString("package"));
                        JSONObject to_add = new JSONObject();
                        // Received messages are stored with JSON_CHAT_WHO set to false, together
                        // with the package's payload as the text.
                        to_add.put(Chat.JSON_CHAT_WHO, false);
                        to_add.put(Chat.JSON_CHAT_TEXT,
                                packag.get(GamePlay.JSON_PAYLOAD));
                        chat_obj.put(to_add);

                        FileOutputStream fos = openFileOutput("chat_" + game_file,
                                Context.MODE_PRIVATE);
                        fos.write(chat_obj.toString().getBytes());
                        fos.close();

                        // If the game screen for this file is open, it gets only the "chat_notify"
                        // marker under the game-message key, and no notification is posted.
                        if (GamePlay.gameActive
                                && GamePlay.game_file.equals(game_file)) {
                            editor.putString(MESSAGE_PREF, "chat_notify");
                            editor.commit();
                            Log.d(TAG, "sent chat notification to game");
                        } else {
                            // Otherwise the game file is reread so its status gains at most one
                            // "sent a message" line, following the same newline and duplicate rule
                            // as moves.
                            File file1 = new File(getFilesDir(), game_file);
                            FileReader fileReader1 = new FileReader(file1);
                            char[] chars1 = new char[(int) file1.length()];
                            fileReader1.read(chars1);
                            fileReader1.close();

                            JSONObject game = new JSONObject(
                                    String.copyValueOf(chars1));
                            String curr_stat = (String) game.get("game_status");
                            if (!curr_stat.equals(""))
                                curr_stat += "\n";

                            if (!curr_stat.contains("sent a message")) {
                                game.put(
                                        "game_status",
                                        curr_stat
                                                + (String) game
                                                .get("opp_name")
                                                + " sent a message");

                            }

                            FileOutputStream fos1 = openFileOutput(game_file, Context.MODE_PRIVATE);
                            fos1.write(game.toString().getBytes());
                            fos1.close();

                            sendNotification(
                                    (String) game.get("opp_name")
                                            + " sent a message", true);
                        }

                    } catch (JSONException e) {

                    } catch (IOException e) {
                    }
                } else if (type == Menu.TYPE_NOTIFI_MSG) { // plain notification text
                    // Here the package is not JSON but the notification text itself, and the tap
                    // opens the menu with "from_notification" set to false.
                    sendNotification(extras.getString("package"), false);
                }

            }

        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        MessageReceiver.completeWakefulIntent(intent);
    }

    // Game files are plain names directly inside the app's files directory.
    private static boolean isFileName(String name) {
        // Accepts only a bare name inside getFilesDir(). For example, "active_42" passes, while
        // "", null, ".", ".." and anything containing the path separator, such as "../x", are
        // rejected.
        return name != null && name.length() > 0
                && name.indexOf(File.separatorChar) < 0
                && !name.equals(".") && !name.equals("..");
    }

    // Post a notification with the given message that opens the menu.
    private void sendNotification(String msg, boolean go_to_active_screen) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The "from_notification" flag tells Menu whether the tap should lead to the active games
        // screen.
        Intent active = new Intent(getApplicationContext(), Menu.class);
        if (go_to_active_screen)
            active.putExtra("from_notification", true);
        else
            active.putExtra("from_notification", false);

        // Reuse the existing menu activity so it receives the new intent.
        active.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT with request code 0 discards any earlier pending intent, so the tap
        // carries the extras of the latest notification.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, active,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                getApplicationContext())
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("Ayo")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSound(alarmSound);
        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
