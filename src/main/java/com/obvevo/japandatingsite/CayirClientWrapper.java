/*
 * Bridges local broadcasts and a group room over a WebSocket opened through
 * MelonClientWrapper.connect. The constructor registers a receiver that forwards outgoing text to
 * the socket. onStart opens a socket when none is open, installs a callback that turns room
 * messages into broadcasts, and then sends a join. Text broadcast before a socket exists is
 * dropped, because send only writes once mWebSocket is set.
 */
package com.obvevo.japandatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

// the group room CAYIR_ROOM: CAYIR_MESSAGE_TO_SERVER broadcasts ("text") go to the room,
// the room's messages come back as CAYIR_MESSAGE_TO_CLIENT broadcasts ("from", "text")
public class CayirClientWrapper {

    private final Context mContext;
    /**
     * Volatile because it is written in the connect callback and read from the broadcast receiver,
     * which may run on different threads.
     */
    private volatile WebSocket mWebSocket;

    public CayirClientWrapper(Context context) {
        mContext = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                send("room", intent.getStringExtra("text"));
            }
        }, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_SERVER));
    }

    public void onStart() {
        // A socket that is still open is kept; a null or closed one leads to a new connection.
        if (mWebSocket != null && mWebSocket.isOpen()) {
            return;
        }
        MelonClientWrapper.connect(mContext, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                if (ex != null) {
                    Log.d("cayir", "connection error", ex);
                    return;
                }
                mWebSocket = webSocket;
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        try {
                            JSONObject jo = new JSONObject(s);
                            // Only messages of type room are rebroadcast and other types are
                            // ignored. A message missing type, from or text lands in the catch and
                            // is only logged.
                            if (jo.getString("type").equals("room")) {
                                mContext.sendBroadcast(new Intent(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT)
                                        .putExtra("from", jo.getString("from"))
                                        .putExtra("text", jo.getString("text")));
                            }
                        } catch (JSONException e) {
                            Log.d("cayir", "bad message " + s, e);
                        }
                    }
                });
                // Sent only after mWebSocket is assigned, since send does nothing while it is
                // null; the join's text is null.
                send("join", null);
            }
        });
    }

    private void send(String type, String text) {
        HashMap<String, String> message = new HashMap<>();
        message.put("type", type);
        message.put("room", SimpleConstants.CAYIR_ROOM);
        message.put("text", text);
        if (mWebSocket != null) {
            mWebSocket.send(new JSONObject(message).toString());
        }
    }
}
