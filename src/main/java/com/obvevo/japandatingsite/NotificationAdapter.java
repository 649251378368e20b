/*
 * Shows each notification in the platform's two-line row, with its text above its creation time.
 */
package com.obvevo.japandatingsite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    public NotificationAdapter(Context context, List<Notification> notificationList) {
        // Passing text1 lets the base getView bind there; getView then overwrites it with Text.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, notificationList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing the base view keeps row recycling, and both lines are set every time, so
        // recycled rows carry no stale text.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).Text);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).CreatedAt);
        return view;
    }
}
