/*
 * Binds ResultProfile items to row_profile rows for a ListView. Each row gets the username and
 * bio, a description line built from age and place, and a photo that Ion loads asynchronously.
 * ArrayAdapter keeps the list and handles inflating and recycling rows, and getView overwrites
 * every field on each call.
 */
package com.obvevo.japandatingsite;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class ResultProfileAdapter extends ArrayAdapter<ResultProfile> {

    public ResultProfileAdapter(Context context, List<ResultProfile> resultProfileList) {
        // Passing textViewUsername lets ArrayAdapter's own getView write item.toString() into that
        // view, and getView below then replaces it with the Username.
        super(context, R.layout.row_profile, R.id.textViewUsername, resultProfileList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass reuses convertView when one is given and otherwise inflates row_profile,
        // so every field below must be set on each call to clear what a recycled row still holds.
        View view = super.getView(position, convertView, parent);
        ResultProfile r = getItem(position);

        ((TextView) view.findViewById(R.id.textViewUsername)).setText(r.Username);
        ((TextView) view.findViewById(R.id.textViewBio)).setText(r.Bio);

        // Only non-empty parts are joined. A birth date plus place "Tokyo" gives "<age>, Tokyo",
        // place alone gives "Tokyo", and neither gives an empty line.
        List<String> descList = new ArrayList<>();
        if (!TextUtils.isEmpty(r.BirthDate)) {
            descList.add(Helper.BirthDateToAge(r.BirthDate));
        }
        if (!TextUtils.isEmpty(r.Place)) {
            descList.add(r.Place);
        }
        ((TextView) view.findViewById(R.id.textViewDescription)).setText(TextUtils.join(", ", descList));

        // The load runs in the background and fills the row's ImageView later, showing the
        // launcher icon until then.
        Ion.with(getContext())
                .load(r.Photo)
                .withBitmap()
                .placeholder(R.drawable.ic_launcher)
                .intoImageView((ImageView) view.findViewById(R.id.imageView));
        return view;
    }
}
