/*
 * End-to-end chat tests against a live server. A second user connects with a plain java.net.http
 * WebSocket, while the app runs as the logged-in user through MainActivity and the WSService it
 * starts. Frames that reach the second user go into a shared queue that next() reads by type. The
 * app's side is checked through its SQLite messages table, its conversation screens and the room
 * broadcasts it sends and receives.
 */
package com.obvevo.japandatingsite;

import static com.obvevo.japandatingsite.Stub.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Filled on the WebSocket's listener thread and drained by next() on the test thread, which is
     * why a thread-safe blocking queue is used.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    // the other user, on a plain websocket client
    private WebSocket connect(Stub user) {
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
                URI.create(SimpleConstants.MELON_WS_URL + "?token=" + user.melonToken),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        // Each onText must ask for one more frame, or the socket stops delivering
                        // after the first one it was allowed.
                        webSocket.request(1);
                        // Returning null tells the socket that the text has been used and need not
                        // be kept.
                        return null;
                    }
                }).join();
    }

    // MainActivity logged in, with the service that it starts running
    private static MainActivity start() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Robolectric does not run started services by itself, so the intent MainActivity started
        // is taken and WSService is built from it and given one start command (flags 0, startId
        // 1).
        Robolectric.buildService(WSService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        return main;
    }

    private JSONObject next(String type) throws Exception {
        // Waits up to 10 s for each frame and drops frames of other types. If no frame of the
        // wanted type arrives within a 10 s gap, the loop ends and the test fails.
        for (String text; (text = received.poll(10, TimeUnit.SECONDS)) != null; ) {
            JSONObject jo = new JSONObject(text);
            if (jo.getString("type").equals(type)) {
                return jo;
            }
        }
        throw new AssertionError("no " + type);
    }

    @Test
    public void messagesGoBothWaysAndAreStoredOnce() throws Exception {
        Stub me = new Stub("chatter").logIn();
        Stub other = new Stub("friend");
        MainActivity main = start();
        WebSocket socket = connect(other);

        // sent again until the app's socket is up; kept once
        String hello = "{\"type\":\"message\",\"to\":\"" + me.name + "\",\"text\":\"Hello\",\"uuid\":\"u-" + me.name + "\"}";
        SimpleSqliteHelper db = new SimpleSqliteHelper(main);
        // The resend in every round covers the time before the app's socket is connected, and the
        // wait ends once at least one row is stored.
        waitFor(() -> {
            socket.sendText(hello, true).join();
            return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), SimpleSqliteHelper.TABLE_MESSAGES) > 0;
        });
        // Sending the same uuid once more, waiting 300 ms and still finding one row checks that a
        // repeated uuid is not stored twice.
        socket.sendText(hello, true).join();
        Thread.sleep(300);
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), SimpleSqliteHelper.TABLE_MESSAGES));

        // Menu item 5 is expected to put the conversations ListFragment in the container, and
        // waitFor polls until its list can be fetched.
        shadowOf(main).clickMenuItem(5);
        ListView conversations = waitFor(() -> ((ListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.container)).getListView());
        // Column 1 is expected to hold the other user's name and column 2 the "new" state of the
        // conversation.
        Cursor row = (Cursor) conversations.getItemAtPosition(0);
        assertEquals(other.name, row.getString(1));
        assertEquals("new", row.getString(2));
        conversations.performItemClick(null, 0, 0);

        // The click only records the started intent, so the conversation screen is built from it
        // here.
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView messages = (ListView) conversation.findViewById(R.id.listView);
        assertEquals("Hello", ((Cursor) messages.getItemAtPosition(0)).getString(2));

        ((EditText) conversation.findViewById(R.id.editTextMessage)).setText("Hi back");
        conversation.findViewById(R.id.buttonSend).performClick();
        // Runs the work the Send click posted to the main looper before waiting on the other
        // socket.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject out = next("message");
        assertEquals(me.name, out.getString("from"));
        assertEquals("Hi back", out.getString("text"));

        // A new uuid ("v-" instead of "u-") keeps this from being dropped as a repeat. The open
        // list should reach 3 rows: Hello, Hi back, Still there?.
        socket.sendText(hello.replace("Hello", "Still there?").replace("u-", "v-"), true).join();
        waitFor(() -> messages.getCount() == 3);
        assertEquals("Still there?", ((Cursor) messages.getItemAtPosition(2)).getString(2));
    }

    @Test
    public void roomMessagesGoBothWaysThroughBroadcasts() throws Exception {
        Stub me = new Stub("roomie").logIn();
        Stub other = new Stub("member");
        MainActivity main = start();
        List<Intent> fromRoom = new ArrayList<>();
        // Collects what the app broadcasts for room messages that come from the server.
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fromRoom.add(intent);
            }
        }, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT));

        WebSocket socket = connect(other);
        // The other user joins the room first so that the room messages, including the app's
        // reply, reach its socket.
        socket.sendText("{\"type\":\"join\",\"room\":\"" + SimpleConstants.CAYIR_ROOM + "\"}", true).join();
        String toRoom = "{\"type\":\"room\",\"room\":\"" + SimpleConstants.CAYIR_ROOM + "\",\"text\":\"Hi all\"}";
        // Resent until the app has joined the room and broadcast at least one message.
        waitFor(() -> {
            socket.sendText(toRoom, true).join();
            return !fromRoom.isEmpty();
        });
        assertEquals(other.name, fromRoom.get(0).getStringExtra("from"));
        assertEquals("Hi all", fromRoom.get(0).getStringExtra("text"));

        // The app takes outgoing room text as a broadcast, and it is expected at the other socket
        // tagged from this user.
        main.sendBroadcast(new Intent(SimpleConstants.CAYIR_MESSAGE_TO_SERVER).putExtra("text", "Hello room"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject out = next("room");
        assertEquals(me.name, out.getString("from"));
        assertEquals("Hello room", out.getString("text"));
    }
}
