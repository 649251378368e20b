/*
 * Lists conversations from the local table, newest update first, and opens ConversationActivity
 * for the tapped row. A SQL case expression fills a computed "seen" column with "new" for rows
 * whose seen flag is 0.
 */
package com.obvevo.japandatingsite;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

// MainActivity's conversations section: latest first, unseen ones marked "new"
public class ConversationsFragment extends ListFragment {

    private SimpleSqliteHelper mSqliteHelper;
    private SimpleCursorAdapter mAdapter;

    @Override
    public void onResume() {
        super.onResume();
        // The helper and adapter are built once, on the first resume. Later resumes only run the
        // query again, so coming back from a conversation shows its updated seen state.
        if (mAdapter == null) {
            mSqliteHelper = new SimpleSqliteHelper(getActivity());
            mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                    new String[]{SimpleSqliteHelper.CONVERSATION_WITH_USER, "seen"},
                    new int[]{android.R.id.text1, android.R.id.text2}, 0);
            setListAdapter(mAdapter);
        }
        // changeCursor closes the cursor of the last resume
        mAdapter.changeCursor(mSqliteHelper.getReadableDatabase().rawQuery("select "
                + SimpleSqliteHelper.CONVERSATION_ID + ", " + SimpleSqliteHelper.CONVERSATION_WITH_USER
                + ", case " + SimpleSqliteHelper.CONVERSATION_IS_SEEN + " when 0 then 'new' else '' end as seen from "
                + SimpleSqliteHelper.TABLE_CONVERSATIONS + " order by " + SimpleSqliteHelper.CONVERSATION_UPDATED_AT + " desc", null));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        // The query's column 1 is CONVERSATION_WITH_USER (column 0 is CONVERSATION_ID), and it
        // becomes the talking_to extra.
        intent.putExtra("talking_to", ((Cursor) l.getItemAtPosition(position)).getString(1));
        startActivity(intent);
    }
}
