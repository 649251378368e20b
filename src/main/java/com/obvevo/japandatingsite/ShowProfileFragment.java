/*
 * Shows the signed-in user's own profile, taking the username from the "username" entry in the
 * default shared preferences. APIHelper fills the views in onCreateView and again in every
 * onResume, so edits made in ProfileUpdateActivity appear on return. The picture button opens the
 * full-size photo, and the update button opens the profile editor.
 */
package com.obvevo.japandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowProfileFragment extends Fragment {

    View view;
    String username;

    TextView usernameTextView;
    TextView bioTextView;
    TextView descriptionTextView;
    ImageView imageView;
    Button addToFavoritesButton;
    Button bigPictureButton;
    Button updateButton;

    private SharedPreferences mSharedPreferences;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.fragment_show_profile, container, false);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());


        imageView = (ImageView) view.findViewById(R.id.imageView);
        usernameTextView = (TextView) view.findViewById(R.id.textViewUsername);
        bioTextView = (TextView) view.findViewById(R.id.textViewBio);
        descriptionTextView = (TextView) view.findViewById(R.id.textViewDescription);
        bigPictureButton = (Button) view.findViewById(R.id.buttonBigPicture);
        updateButton = (Button) view.findViewById(R.id.buttonUpdate);

        // Empty before sign-in or after logout, because the default is "".
        username = mSharedPreferences.getString("username", "");

        // The first load is skipped when no username is stored. The analytics path below is still
        // sent, and it ends in "/profile_show/me/" when the name is empty.
        if (!TextUtils.isEmpty(username)) {
            APIHelper.showProfile(getActivity(), username, imageView, usernameTextView, bioTextView, descriptionTextView);
        }

        ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/profile_show/me/" + username);


        bigPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                intent.putExtra("image_url", SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + username + ".jpg");
                startActivity(intent);
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileUpdateActivity.class);
                startActivity(intent);
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after the first onCreateView, so the profile is requested twice
        // on first display. Later calls refresh it after the editor closes.
        APIHelper.showProfile(getActivity(), username, imageView, usernameTextView, bioTextView, descriptionTextView);
    }
}
