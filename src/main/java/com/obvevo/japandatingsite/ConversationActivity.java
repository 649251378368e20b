/*
 * Shows one conversation, named by the talking_to extra, from the local message tables, and lets
 * the user add messages to it. Sending writes the message through SimpleSqliteHelper and then
 * broadcasts MELON_MESSAGE_TO_SERVER, so the socket wrapper sends whatever rows are still unsent.
 * While the screen is resumed, a receiver for MELON_MESSAGE_TO_CLIENT reloads the list. Every
 * reload also marks the conversation and its messages as seen.
 */
package com.obvevo.japandatingsite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.UUID;

public class ConversationActivity extends ActionBarActivity {

    /**
     * The other user's name; it keys the conversation row and every message query on this screen.
     */
    private String talkingTo;
    private SimpleSqliteHelper mSqliteHelper;
    private SimpleCursorAdapter mAdapter;

    /**
     * Registered only between onResume and onPause, so incoming messages refresh the list only
     * while the screen is visible.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        talkingTo = getIntent().getStringExtra("talking_to");
        setTitle(talkingTo);
        mSqliteHelper = new SimpleSqliteHelper(this);

        // Starts without a cursor; refresh supplies one, and changeCursor closes the previous
        // cursor on each reload.
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{SimpleSqliteHelper.MESSAGE_FROM_USER, SimpleSqliteHelper.MESSAGE_TEXT},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ((ListView) findViewById(R.id.listView)).setAdapter(mAdapter);

        final EditText messageEditText = (EditText) findViewById(R.id.editTextMessage);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEditText.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // The sender is the saved username, or an empty string when none was saved.
                String me = PreferenceManager.getDefaultSharedPreferences(ConversationActivity.this).getString("username", "");
                // A fresh random UUID identifies the message, so the server's ack can find this
                // row by MESSAGE_UUID.
                mSqliteHelper.saveMessage(me, talkingTo, text, UUID.randomUUID().toString(), "0", "1", 1);
                messageEditText.setText("");
                refresh();
                // The row must be saved before this broadcast, because the receiver sends rows
                // read back from the table and an unsaved message would not go out.
                sendBroadcast(new Intent(SimpleConstants.MELON_MESSAGE_TO_SERVER));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mMessageReceiver, new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_CLIENT));
        // Reloads on every resume to pick up messages that were stored while the screen was
        // paused.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mMessageReceiver);
    }

    // shows the messages, oldest first, and marks the conversation seen
    private void refresh() {
        // Writable because the seen flags are updated before the query.
        SQLiteDatabase db = mSqliteHelper.getWritableDatabase();
        String[] with = {talkingTo};
        ContentValues seen = new ContentValues();
        seen.put(SimpleSqliteHelper.CONVERSATION_IS_SEEN, 1);
        // Marking the conversation seen on every refresh, including refreshes caused by incoming
        // messages, keeps a conversation that is open on screen from showing as new in
        // ConversationsFragment.
        db.update(SimpleSqliteHelper.TABLE_CONVERSATIONS, seen, SimpleSqliteHelper.CONVERSATION_WITH_USER + "=?", with);
        ContentValues seenByPerson = new ContentValues();
        seenByPerson.put(SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_PERSON, "1");
        db.update(SimpleSqliteHelper.TABLE_MESSAGES, seenByPerson, SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH + "=?", with);
        // Ordered by MESSAGE_UNIX_TIME, with MESSAGE_ID breaking ties between messages that share
        // a time.
        mAdapter.changeCursor(db.query(SimpleSqliteHelper.TABLE_MESSAGES, null,
                SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH + "=?", with, null, null,
                SimpleSqliteHelper.MESSAGE_UNIX_TIME + ", " + SimpleSqliteHelper.MESSAGE_ID));
    }
}
