/*
 * Keeps one WebSocket to the chat service and keeps it in step with the local message table.
 * Outgoing messages are rows whose MESSAGE_IS_SEEN_BY_SERVER is 0. sendUnsent sends all of them
 * whenever the socket opens or MELON_MESSAGE_TO_SERVER is broadcast, and an ack carrying the same
 * uuid sets the flag to 1. Incoming messages are saved and then announced with
 * MELON_MESSAGE_TO_CLIENT. connect is shared with CayirClientWrapper, so both sockets use the same
 * saved token.
 */
package com.obvevo.japandatingsite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

// the chat socket: messages to and from the user, kept in SimpleSqliteHelper's tables
public class MelonClientWrapper {

    private final Context mContext;
    private final SimpleSqliteHelper mSqliteHelper;
    /**
     * Volatile because it is written in the connect callback and read in onStart and sendUnsent,
     * which may run on other threads.
     */
    private volatile WebSocket mWebSocket;

    public MelonClientWrapper(Context context) {
        mContext = context;
        mSqliteHelper = new SimpleSqliteHelper(context);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendUnsent();
            }
        }, new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_SERVER));
    }

    public void onStart() {
        // An open socket is kept; a null or closed one leads to a new connection.
        if (mWebSocket != null && mWebSocket.isOpen()) {
            return;
        }
        connect(mContext, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                if (ex != null) {
                    Log.d("melon", "connection error", ex);
                    return;
                }
                mWebSocket = webSocket;
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        onMessage(s);
                    }
                });
                // Sends the messages that were saved while disconnected as soon as the socket is
                // ready.
                sendUnsent();
            }
        });
    }

    // opens a socket to the chat service as the logged-in user
    static void connect(Context context, AsyncHttpClient.WebSocketConnectCallback callback) {
        // A missing token is sent as an empty value; Uri.encode escapes characters that would
        // otherwise break the query string.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("melon_token", "");
        AsyncHttpClient.getDefaultInstance().websocket(SimpleConstants.MELON_WS_URL + "?token=" + Uri.encode(token),
                null, callback);
    }

    private void onMessage(String s) {
        try {
            JSONObject jo = new JSONObject(s);
            String type = jo.getString("type");
            // An ack sets the flag only on the row with the matching uuid; an unknown uuid updates
            // no rows.
            if (type.equals("ack")) {
                ContentValues values = new ContentValues();
                values.put(SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_SERVER, "1");
                mSqliteHelper.getWritableDatabase().update(SimpleSqliteHelper.TABLE_MESSAGES, values,
                        SimpleSqliteHelper.MESSAGE_UUID + "=?", new String[]{jo.getString("uuid")});
            } else if (type.equals("message")) {
                String from = jo.getString("from");
                // The sender is stored as both author and conversation partner. The broadcast goes
                // out only when saveMessage returns true, so a message it did not store refreshes
                // no screen.
                if (mSqliteHelper.saveMessage(from, from, jo.getString("text"), jo.getString("uuid"), "1", "0", 0)) {
                    mContext.sendBroadcast(new Intent(SimpleConstants.MELON_MESSAGE_TO_CLIENT).putExtra("from", from));
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing field is logged and dropped; unknown types fall through
            // both branches untouched.
            Log.d("melon", "bad message " + s, e);
        }
    }

    // sends the messages that the server has not confirmed yet
    private synchronized void sendUnsent() {
        // Copied into a local so that the checks and all sends use one socket, even if mWebSocket
        // is replaced meanwhile.
        WebSocket webSocket = mWebSocket;
        if (webSocket == null || !webSocket.isOpen()) {
            return;
        }
        // Ordered by MESSAGE_ID so unsent messages go out in the order they were saved.
        Cursor cursor = mSqliteHelper.getReadableDatabase().query(SimpleSqliteHelper.TABLE_MESSAGES,
                new String[]{SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH, SimpleSqliteHelper.MESSAGE_TEXT, SimpleSqliteHelper.MESSAGE_UUID},
                SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_SERVER + "=?", new String[]{"0"}, null, null, SimpleSqliteHelper.MESSAGE_ID);
        while (cursor.moveToNext()) {
            HashMap<String, String> message = new HashMap<>();
            message.put("type", "message");
            message.put("to", cursor.getString(0));
            message.put("text", cursor.getString(1));
            message.put("uuid", cursor.getString(2));
            webSocket.send(new JSONObject(message).toString());
        }
        cursor.close();
    }
}
