/*
 * Builds the settings screen and wires three buttons. Logging out wipes the default shared
 * preferences and the saved profile picture in the app's data directory, then restarts
 * MainActivity. The feedback button opens SendFeedbackActivity. The image button fires a view
 * intent and only logs when no activity can handle it.
 */
package com.obvevo.japandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;

public class SettingsFragment extends Fragment {

    View view;
    Button sendFeedbackButton;
    ImageButton openMelonChatButton;

    /**
     * Set in onCreateView before any click can happen, then used by the logout listener to clear
     * everything stored.
     */
    private SharedPreferences mSharedPreferences;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.fragment_settings, container, false);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());


        sendFeedbackButton = (Button) view.findViewById(R.id.buttonSendFeedback);
        openMelonChatButton = (ImageButton) view.findViewById(R.id.buttonOpenMelonChat);


        Button logoutbutton = (Button) view.findViewById(R.id.button);
        logoutbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the cleared preferences are on disk before
                // MainActivity starts and reads them.
                mSharedPreferences.edit().clear().commit();
                String pic_file = getActivity().getApplicationInfo().dataDir + "/profile.jpg";
                File file = new File(pic_file);
                // delete() returns false when no picture was saved; the result is ignored, so
                // logout carries on either way.
                file.delete();

                Intent intent = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TOP removes the activities above an existing MainActivity in the task, so
                // pressing back no longer leads into the signed-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);

                ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/profile/logout");
            }
        });


        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SendFeedbackActivity.class);
                startActivity(intent);
            }
        });
        openMelonChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws when no activity handles the intent; catching it keeps the
                // tap from crashing the app.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("."));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.d("notfound", "not found activity for", e);
                }
            }
        });

        return view;
    }

}
