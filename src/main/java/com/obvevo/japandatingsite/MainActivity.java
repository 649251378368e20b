/*
 * Entry screen. Without a saved simple_token it shows the login and signup form and hands those
 * inputs to APIHelper. With a token it starts WSService, reports last-seen, and shows the
 * sections. Each section is a fragment swapped into R.id.container, chosen from the options menu,
 * whose item ids are indexes into SECTIONS.
 */
package com.obvevo.japandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

public class MainActivity extends ActionBarActivity {

    // the sections, as menu items; the first five are ProfileListFragment's lists
    static final String[] SECTIONS = {"Latest", "Search", "My Favorites", "Favorited Me", "Notifications",
            "Conversations", "My Profile", "Settings"};

    /**
     * Set once in onCreate from whether simple_token is non-empty; it also decides whether the
     * menu gets any items.
     */
    private boolean mLoggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String simpleToken = sharedPreferences.getString("simple_token", "");
        // Only an empty or missing token counts as logged out; the token is not checked against
        // the server here.
        mLoggedIn = !TextUtils.isEmpty(simpleToken);

        if (!mLoggedIn) {
            setContentView(R.layout.activity_login);
            final EditText usernameEditText = (EditText) findViewById(R.id.editTextUsername);
            final EditText passwordEditText = (EditText) findViewById(R.id.editTextPassword);
            final EditText emailEditText = (EditText) findViewById(R.id.editTextEmail);
            final ProgressBar progressBarCenter = (ProgressBar) findViewById(R.id.progressBarCenter);

            findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The raw field texts go to APIHelper untrimmed and unchecked, together with
                    // the progress bar shown here.
                    progressBarCenter.setVisibility(View.VISIBLE);
                    APIHelper.loginUser(MainActivity.this, progressBarCenter,
                            usernameEditText.getText().toString(), passwordEditText.getText().toString());
                }
            });
            findViewById(R.id.buttonSignup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressBarCenter.setVisibility(View.VISIBLE);
                    APIHelper.melonCreateUser(MainActivity.this, progressBarCenter,
                            usernameEditText.getText().toString(), passwordEditText.getText().toString(),
                            emailEditText.getText().toString());
                }
            });
            // Returning here keeps the logged-out path from starting the service or inflating the
            // main layout.
            return;
        }

        // Started on every logged-in onCreate, including each recreation of the activity.
        startService(new Intent(this, WSService.class));
        APIHelper.updateLastSeen(this, simpleToken, sharedPreferences.getString("melon_token", ""));

        setContentView(R.layout.activity_main);
        // Only on a fresh start; after recreation the fragment manager restores the fragment that
        // was showing.
        if (savedInstanceState == null) {
            showSection(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When logged out no items are added, so no section can be picked before login.
        for (int i = 0; mLoggedIn && i < SECTIONS.length; i++) {
            menu.add(Menu.NONE, i, i, SECTIONS[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showSection(item.getItemId());
        return true;
    }

    private void showSection(int section) {
        Fragment fragment;
        // Indexes 0 to 4 equal ProfileListFragment's LATEST through NOTIFICATIONS and are passed
        // as the list argument, so 1 opens the search list; any index above 6 opens settings.
        if (section <= ProfileListFragment.NOTIFICATIONS) {
            fragment = ProfileListFragment.newInstance(section);
        } else if (section == 5) {
            fragment = new ConversationsFragment();
        } else if (section == 6) {
            fragment = new ShowProfileFragment();
        } else {
            fragment = new SettingsFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        // The section must be a valid SECTIONS index, which holds while menu ids come only from
        // onCreateOptionsMenu.
        setTitle(SECTIONS[section]);
    }
}
