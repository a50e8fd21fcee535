/*
 * Online play tested against a local `GameServer` started before each test and stopped after it.
 * Its url goes into the "server" preference, so every `CommObject.sendMessage` is redirected
 * there. Bob's device is played by posting straight to the server. Pushes addressed to bob are
 * read back from `GoogleCloudMessaging.received`. Pushes to this device go through
 * `MessageReceiver`, and `deliver` then runs `GcmIntentService` by hand. Background tasks run
 * inline, so `idle` only has to drain the main looper.
 */
package com.fentador.ayofree;

import static com.fentador.ayofree.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import gameserver.GameServer;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private GameServer server;
    private String url;
    /** The other player's registration id; the push service keeps what is sent to it. */
    private final String bob = "bob-" + System.nanoTime();

    @Before
    public void startServer() throws Exception {
        mediaInfo();
        // Background work runs at once; its results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test gets a new server instance, so registrations and games never carry over
        // between tests.
        server = new GameServer();
        url = server.start();
        prefs().edit().putString("server", url).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Points the app at a server that is not running. */
    private static void serverDown() throws Exception {
        // Starting and then stopping a server gives a url that nothing listens on. Requests to it
        // throw `IOException`, which comes back as the connection-error text.
        GameServer down = new GameServer();
        prefs().edit().putString("server", down.start()).commit();
        down.stop();
    }

    /** Another player's device posting to the game server. */
    private String post(String path, String data) {
        // The null tracker turns analytics off. Passing false means `data` must already be a
        // complete form body.
        return new CommObject(app(), null).sendMessage(data, url + path, false);
    }

    private String route(String type, String payload, String gameFile) throws Exception {
        // A move's payload is its house number; other payloads are text.
        Object value = type.equals("102") ? Integer.valueOf(payload) : payload;
        JSONObject pkg = new JSONObject().put("msg_type", Integer.parseInt(type))
                .put("receiver_regid", regId()).put("game_file", gameFile).put("payload", value);
        // It is encoded here because `post` sends its body as given.
        return post("/route", "data=" + java.net.URLEncoder.encode(pkg.toString(), "UTF-8"));
    }

    private static String regId() {
        // Empty until a registration has been saved.
        return prefs().getString("regID", "");
    }

    /** The push service's broadcast reaches MessageReceiver; Android then runs the service. */
    private static void deliver() {
        // Draining the looper lets the push broadcast reach `MessageReceiver`, which starts the
        // service as a wakeful intent.
        idle(0);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // `create` only runs `onCreate`, so `onHandleIntent` is called directly; the second `idle`
        // then runs the UI work the service posted.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        idle(0);
    }

    private static Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // This throws if nothing was posted, which fails the test.
        return all.get(all.size() - 1);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }


    private static String message(Menu menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /** Registers this device as ann, and bob from another device; ann invites bob. */
    private String startGameWithBob() throws Exception {
        // Ann registers through the app's real path, so `username` and `regID` are saved.
        assertEquals("0", new CommObject(app(), null).getNewRegistrationID("ann"));
        // Bob is registered with the same "name|id" body that `getNewRegistrationID` builds.
        post("/register", "data=bob|" + bob);
        Menu menu = openMenu();
        menu.findViewById(R.id.bt_online).performClick();
        ((EditText) menu.findViewById(R.id.et_invite_name)).setText("bob");
        menu.findViewById(R.id.bt_start_invite).performClick();
        idle(0);
        return shadowOf(menu).getNextStartedActivity().getStringExtra(Menu.EXTRA_GAME_FILE);
    }

    @Test
    public void launchRegistersAStoredUsernameAgain() throws Exception {
        prefs().edit().putString("username", "ann").commit();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        idle(2000);
        // `Main` is expected to re-register the stored "ann", leaving the id the push service
        // gives this device; `idle(2000)` also covers the launch delay.
        assertEquals(GoogleCloudMessaging.getInstance(app()).register("0"), regId());
        assertEquals("android.intent.action.MENU", shadowOf(main.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void register() throws Exception {
        Menu menu = openMenu();
        menu.findViewById(R.id.bt_online).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.screen_register).getVisibility());
        EditText name = menu.findViewById(R.id.et_create_user);
        // The input drops the space and the '|' ("a b|" becomes "ab"); '|' separates the fields of
        // the register body.
        name.setText("a b|");
        assertEquals("ab", name.getText().toString());
        menu.findViewById(R.id.bt_register).performClick();
        // Registering first asks for `GET_ACCOUNTS` with request code 2.
        assertEquals(2, shadowOf(menu).getLastRequestedPermission().requestCode);
        menu.onRequestPermissionsResult(2, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(message(menu, R.id.txt_register_message).startsWith("Please allow the Contacts permission"));
        menu.onRequestPermissionsResult(2, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle(0);
        // Once permission is granted, "ab" is expected to come back with the invalid-name text.
        assertEquals(menu.getString(R.string.txt_create_error_invalid), message(menu, R.id.txt_register_message));

        // The grant is recorded, so later register clicks skip the request.
        shadowOf(app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        name.setText("ann");
        serverDown();
        menu.findViewById(R.id.bt_register).performClick();
        idle(0);
        assertEquals(menu.getString(R.string.txt_connection_err), message(menu, R.id.txt_register_message));
        // The button is enabled again after a failure, so the user can retry.
        assertTrue(menu.findViewById(R.id.bt_register).isEnabled());

        // The real server is restored; retrying then reaches the invite screen showing the saved
        // name.
        prefs().edit().putString("server", url).commit();
        menu.findViewById(R.id.bt_register).performClick();
        idle(0);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.screen_invite).getVisibility());
        assertEquals("ann", message(menu, R.id.txt_username));
        assertEquals("ann", prefs().getString("username", ""));
    }

    @Test
    public void inviteUnknownRandomAndRegisteredPlayers() throws Exception {
        new CommObject(app(), null).getNewRegistrationID("ann");
        Menu menu = openMenu();
        menu.findViewById(R.id.bt_online).performClick();
        ((EditText) menu.findViewById(R.id.et_invite_name)).setText("zed");
        menu.findViewById(R.id.bt_start_invite).performClick();
        idle(0);
        // An unknown name produces a readable message rather than a game.
        assertEquals("Could not find zed. Please try another username", message(menu, R.id.txt_invite_message));
        menu.findViewById(R.id.bt_random).performClick();
        idle(0);
        assertTrue(message(menu, R.id.txt_invite_message).contains("random player"));
        serverDown();
        menu.findViewById(R.id.bt_random).performClick();
        idle(0);
        assertEquals(menu.getString(R.string.txt_connection_err), message(menu, R.id.txt_invite_message));
        prefs().edit().putString("server", url).commit();

        String file = startGameWithBob();
        assertTrue(new File(app().getFilesDir(), "chat_" + file).exists());
        assertEquals("bob", readFile(file).getString("opp_name"));
        // The first push to bob is type 101, the invite. Its `game_id` with the "active_" prefix
        // is the game file on this device.
        Bundle push = GoogleCloudMessaging.received(bob).get(0);
        assertEquals("101", push.getString("type"));
        assertEquals("ann", push.getString("opp_name"));
        assertEquals(file, "active_" + push.getString("game_id"));
    }

    @Test
    public void movesGoBothWays() throws Exception {
        String file = startGameWithBob();
        // `setup` runs the full start-up, so the game is in the foreground when moves arrive.
        ActivityController<GamePlay> game = Robolectric.buildActivity(GamePlay.class,
                new Intent().putExtra(Menu.EXTRA_GAME_FILE, file)).setup();
        BoardView board = game.get().board;
        untilIdle(board);
        tap(board, 0);
        // Index 1 is used because index 0 is the invite.
        Bundle sent = GoogleCloudMessaging.received(bob).get(1);
        assertEquals("102", sent.getString("type"));
        JSONObject pkg = new JSONObject(sent.getString("package"));
        assertEquals(0, pkg.getInt("payload"));
        assertEquals(file, pkg.getString("game_file"));

        untilIdle(board);
        // Bob's move of house 6 is routed back and delivered; the open game starts playing it as
        // state 0.
        route("102", "6", file);
        deliver();
        assertEquals(6, GamePlay.ayoGame.realTimeState[0].house);

        untilIdle(board);
        game.get().findViewById(R.id.bt_pause).performClick();
        // With the screen destroyed, bob's move must be stored in the file's "pending" list, with
        // a status line and a notification.
        game.pause().stop().destroy();
        route("102", "7", file);
        deliver();
        JSONObject saved = readFile(file);
        assertEquals(7, saved.getJSONArray("pending").getInt(0));
        assertEquals("bob has played", saved.getString("game_status"));
        assertEquals("bob has played", text(lastNotification()));

        GamePlay again = openGame(file);
        untilIdle(again.board);
        // Reopening replays the pending move 7.
        assertEquals(7, GamePlay.ayoGame.realTimeState[0].house);
        again.findViewById(R.id.bt_endgame).performClick();
        List<Bundle> all = GoogleCloudMessaging.received(bob);
        // Ending the game sends type 103 to bob and deletes the chat file.
        assertEquals("103", all.get(all.size() - 1).getString("type"));
        assertFalse(new File(app().getFilesDir(), "chat_" + file).exists());
    }

    @Test
    public void chat() throws Exception {
        String file = startGameWithBob();
        ActivityController<GamePlay> open = Robolectric.buildActivity(GamePlay.class,
                new Intent().putExtra(Menu.EXTRA_GAME_FILE, file)).setup();
        GamePlay game = open.get();
        game.findViewById(R.id.bt_chat).performClick();
        // The history is deleted before `Chat` opens, so the first stored entry is the line sent
        // next.
        app().deleteFile("chat_" + file);
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class,
                shadowOf(game).getNextStartedActivity()).setup();
        EditText box = chat.get().findViewById(R.id.et_chat);
        box.setText("hello");
        chat.get().findViewById(R.id.bt_chat_send).performClick();
        idle(0);
        assertEquals("hello", readFile("chat_" + file, 0).getString("chat_txt"));
        Bundle sent = GoogleCloudMessaging.received(bob).get(1);
        assertEquals("104", sent.getString("type"));
        assertEquals("hello", new JSONObject(sent.getString("package")).getString("payload"));
        // A second press adds no push; bob still holds only the invite and "hello".
        chat.get().findViewById(R.id.bt_chat_send).performClick();
        assertEquals(2, GoogleCloudMessaging.received(bob).size());

        route("104", "hi ann", file);
        deliver();
        LinearLayout bubbles = chat.get().findViewById(R.id.chat_container);
        // Two bubbles appear: ann's "hello" and bob's "hi ann".
        assertEquals(2, bubbles.getChildCount());
        assertEquals("hi ann", ((TextView) bubbles.getChildAt(1).findViewById(R.id.chat_text)).getText().toString());

        // With `Chat` stopped, an incoming line is expected to be stored as the third history
        // entry and to set the board's chat notice.
        chat.pause().stop();
        route("104", "still there?", file);
        deliver();
        assertEquals("still there?", readFile("chat_" + file, 2).getString("chat_txt"));
        assertTrue(game.board.chat_notify);
        open.pause().stop();
        // Once the game screen is stopped as well, the message becomes the game status and a
        // notification.
        route("104", "bye", file);
        deliver();
        assertEquals("bob sent a message", readFile(file).getString("game_status"));
        assertEquals("bob sent a message", text(lastNotification()));
    }

    @Test
    public void pushedMessages() throws Exception {
        new CommObject(app(), null).getNewRegistrationID("ann");
        post("/register", "data=carol|carol-id");
        // Carol starts a game through the server with "ann|carol|carol-id|g7". The reply carries
        // code 0, and the server pushes the game to ann as "active_g7".
        assertTrue(post("/startgame", "data=ann|carol|carol-id|g7").contains("\"code\":0"));
        deliver();
        assertEquals("carol", readFile("active_g7").getString("opp_name"));
        assertTrue(new File(app().getFilesDir(), "chat_active_g7").exists());
        Notification started = lastNotification();
        assertEquals("carol started a game with you", text(started));
        // Tapping the notification is expected to open `Menu` on its active-games screen.
        Intent tapped = shadowOf(started.contentIntent).getSavedIntent();
        Menu menu = Robolectric.buildActivity(Menu.class, tapped).setup().get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.screen_active).getVisibility());

        route("103", "", "active_g7");
        deliver();
        // This status is the one the active list treats as deletable when its row is clicked.
        assertEquals("carol left the game\nTap to delete", readFile("active_g7").getString("game_status"));

        // A type 105 push is broadcast straight to the receiver, without the server. Its
        // notification intent must carry `from_notification` as false; the default of true would
        // fail if the extra were missing.
        app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app().getPackageName()).putExtra("type", "105")
                .putExtra("package", "New board colours are out"), null);
        deliver();
        assertEquals("New board colours are out", text(lastNotification()));
        assertFalse(shadowOf(lastNotification().contentIntent).getSavedIntent()
                .getBooleanExtra("from_notification", true));
    }
}
