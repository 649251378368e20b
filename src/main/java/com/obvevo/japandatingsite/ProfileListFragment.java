/*
 * Builds one profile list screen from its list argument: latest profiles, a search form with
 * results, favorites, people who favorited the user, or notifications. All kinds share one layout,
 * one list view and, apart from notifications, one ResultProfileAdapter over a list that APIHelper
 * fills while it shows or hides the progress bar. For latest and search, the show-more button
 * triggers every load. Search criteria live in a map that the search button rebuilds before
 * clicking show-more.
 */
package com.obvevo.japandatingsite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// the profile lists of MainActivity's sections, chosen by the argument "list"
public class ProfileListFragment extends Fragment {

    /**
     * These equal MainActivity's section indexes 0 to 4, which newInstance receives unchanged.
     */
    static final int LATEST = 0;
    static final int SEARCH = 1;
    static final int FAVORITES = 2;
    static final int FAVORITED_ME = 3;
    static final int NOTIFICATIONS = 4;

    /**
     * The list kind travels in the arguments bundle, so it is still there when the fragment is
     * recreated.
     */
    public static ProfileListFragment newInstance(int list) {
        Bundle args = new Bundle();
        args.putInt("list", list);
        ProfileListFragment fragment = new ProfileListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
        final Context c = getActivity();
        // Empty when no token was saved. Favorites, favorited-me, notifications and places receive
        // it, while the latest and search calls are made without it.
        final String token = PreferenceManager.getDefaultSharedPreferences(c).getString("simple_token", "");
        final int list = getArguments().getInt("list");

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        final Button showMoreButton = (Button) view.findViewById(R.id.buttonShowMore);
        // Shared by the adapter and the APIHelper calls; clearing it and notifying the adapter is
        // how a new search starts from an empty list.
        final List<ResultProfile> resultProfileList = new ArrayList<>();
        final ResultProfileAdapter resultProfileAdapter = new ResultProfileAdapter(c, resultProfileList);
        // Search criteria, kept across show-more clicks so that every click reuses the filters of
        // the last search; never filled for latest.
        final HashMap<String, String> map = new HashMap<>();
        listView.setAdapter(resultProfileAdapter);

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Latest ignores the map, and any other list kind goes to profileSearch with the
                // current map.
                if (list == LATEST) {
                    APIHelper.latestProfiles(c, progressBar, listView, resultProfileAdapter, resultProfileList, showMoreButton);
                } else {
                    APIHelper.profileSearch(c, progressBar, map, listView, resultProfileAdapter, resultProfileList, showMoreButton);
                }
            }
        });

        if (list == LATEST) {
            // The first page of latest loads at once through the button, so the first load and
            // later loads share one path.
            showMoreButton.performClick();
        } else if (list == FAVORITES) {
            APIHelper.favoriteList(c, token, progressBar, listView, resultProfileAdapter, resultProfileList);
        } else if (list == FAVORITED_ME) {
            APIHelper.peopleFavoritedMeList(c, token, progressBar, listView, resultProfileAdapter, resultProfileList);
        } else if (list == NOTIFICATIONS) {
            List<Notification> notificationList = new ArrayList<>();
            NotificationAdapter notificationAdapter = new NotificationAdapter(c, notificationList);
            // Notifications get their own list and adapter, swapped in before loading.
            listView.setAdapter(notificationAdapter);
            APIHelper.notificationList(c, token, notificationList, notificationAdapter, progressBar);
        } else {
            // Search waits for user input, so the progress bar is hidden and the form is shown
            // instead of loading anything.
            progressBar.setVisibility(View.GONE);
            view.findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);

            final Spinner placeSpinner = (Spinner) view.findViewById(R.id.spinnerPlace);
            List<ProfilePlace> profilePlaceList = new ArrayList<>();
            ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(c, profilePlaceList);
            placeSpinner.setAdapter(profilePlaceAdapter);
            // An empty string is passed as the last argument here, where ProfileUpdateActivity
            // passes the saved place code.
            APIHelper.getPlaces(c, token, placeSpinner, profilePlaceAdapter, profilePlaceList, "");

            view.findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared first so that filters unset since the last search do not linger.
                    map.clear();
                    int gender = ((RadioGroup) view.findViewById(R.id.radioGroupGender)).getCheckedRadioButtonId();
                    // "Any" leaves gender out; otherwise the male button gives m and any other
                    // checked button gives f.
                    if (gender != R.id.radioAny) map.put("gender", gender == R.id.radioMale ? "m" : "f");
                    if (((CheckBox) view.findViewById(R.id.checkBoxLookingForMale)).isChecked()) map.put("looking_for_male", "1");
                    if (((CheckBox) view.findViewById(R.id.checkBoxLookingForFemale)).isChecked()) map.put("looking_for_female", "1");
                    ProfilePlace place = (ProfilePlace) placeSpinner.getSelectedItem();
                    // Code 0 is not sent, and neither is a null selection while places are still
                    // loading.
                    if (place != null && !place.Code.equals("0")) map.put("place", place.Code);
                    Helper.putText(map, "birth_date_start", view, R.id.editTextBirthDateStart);
                    Helper.putText(map, "birth_date_end", view, R.id.editTextBirthDateEnd);

                    // Emptied so that results of the new search do not appear after those of the
                    // old one.
                    resultProfileList.clear();
                    resultProfileAdapter.notifyDataSetChanged();
                    showMoreButton.performClick();
                }
            });

            view.findViewById(R.id.buttonSearchUsername).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show-more is hidden because clicking it would run the filter search, not the
                    // username search.
                    showMoreButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    resultProfileList.clear();
                    resultProfileAdapter.notifyDataSetChanged();
                    String usernamePart = ((EditText) view.findViewById(R.id.editTextUsername)).getText().toString();
                    APIHelper.searchProfileWithUsername(c, usernamePart, resultProfileList, resultProfileAdapter, progressBar);
                }
            });

            // Item clicks are set only for the search kind and open ShowProfileActivity for the
            // tapped username. The position indexes resultProfileList directly, which holds while
            // the list view has no header rows.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent intent = new Intent(c, ShowProfileActivity.class);
                    intent.putExtra("username", resultProfileList.get(position).Username);
                    startActivity(intent);
                }
            });
        }
        return view;
    }
}
