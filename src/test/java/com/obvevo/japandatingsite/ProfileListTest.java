/*
 * Tests the profile lists MainActivity shows in its sections: latest, search, favorites,
 * favorited-me and notifications. Each test creates its own users on the server and logs one in.
 * section() then opens a section and waits until its progress bar is gone before reading
 * ResultProfile items from the ListView. The lists are expected to be paged 10 at a time, with
 * Show more adding the next page.
 */
package com.obvevo.japandatingsite;

import static com.obvevo.japandatingsite.Stub.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    // MainActivity showing one of its sections, once its list has answered
    private static MainActivity section(int section) throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(section);
        // The progress bar being gone is taken as the sign that the first answer has been bound to
        // the list.
        waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return main;
    }

    private static String username(MainActivity main, int position) {
        return ((ResultProfile) ((ListView) main.findViewById(R.id.listView)).getItemAtPosition(position)).Username;
    }

    private static int count(MainActivity main) {
        return ((ListView) main.findViewById(R.id.listView)).getCount();
    }

    @Test
    public void latestNewestFirstShowMoreAndTapOpensProfile() throws Exception {
        List<Stub> users = new ArrayList<>();
        // Users are made in order, so the last one made is the newest, and the logged-in first
        // user is still expected in the list.
        for (int i = 0; i < 11; i++) {
            users.add(new Stub("latest"));
        }
        users.get(0).logIn();
        MainActivity main = section(ProfileListFragment.LATEST);
        assertEquals(10, count(main));
        for (int i = 0; i < 10; i++) {
            // Newest first: position i holds users.get(10 - i), so position 0 is the eleventh user
            // made and position 9 the second.
            assertEquals(users.get(10 - i).name, username(main, i));
        }
        main.findViewById(R.id.buttonShowMore).performClick();
        waitFor(() -> count(main) > 10);
        // The second page starts with the oldest of the eleven, users.get(0).
        assertEquals(users.get(0).name, username(main, 10));

        ListView listView = (ListView) main.findViewById(R.id.listView);
        // Position 3 holds users.get(10 - 3), which is users.get(7).
        listView.performItemClick(null, 3, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(users.get(7).name, intent.getStringExtra("username"));
    }

    @Test
    public void searchByCriteriaPagesAndByUsernamePart() throws Exception {
        List<String> women = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // Birth days cycle through 01 to 09 (i % 9 + 1), so i = 9 gives "1951-03-01". All
            // eleven share gender f, place "26" and the year 1951.
            women.add(new Stub("woman").update("gender", "f", "place", "26", "birth_date", "1951-03-0" + (i % 9 + 1)).name);
        }
        // The man shares place and year with the women, so only the gender choice keeps him out of
        // the first search.
        Stub man = new Stub("man").update("gender", "m", "place", "26", "birth_date", "1951-05-05").logIn();

        MainActivity main = section(ProfileListFragment.SEARCH);
        Spinner places = (Spinner) main.findViewById(R.id.spinnerPlace);
        waitFor(() -> places.getCount() > 1);
        // The test counts on entry 3 of the spinner matching place "26".
        places.setSelection(3);
        ((RadioGroup) main.findViewById(R.id.radioGroupGender)).check(R.id.radioFemale);
        ((EditText) main.findViewById(R.id.editTextBirthDateStart)).setText("1951-01-01");
        ((EditText) main.findViewById(R.id.editTextBirthDateEnd)).setText("1951-12-31");
        main.findViewById(R.id.buttonSearch).performClick();
        waitFor(() -> count(main) == 10);
        main.findViewById(R.id.buttonShowMore).performClick();
        waitFor(() -> count(main) == 11);
        for (int i = 0; i < 11; i++) {
            // The expected order is newest first, not by birth date.
            assertEquals(women.get(10 - i), username(main, i));
        }

        ((EditText) main.findViewById(R.id.editTextBirthDateStart)).setText("1900-01-01");
        ((EditText) main.findViewById(R.id.editTextBirthDateEnd)).setText("1900-12-31");
        main.findViewById(R.id.buttonSearch).performClick();
        // No one is born in 1900, so an empty list is expected once the search has answered.
        waitFor(() -> main.findViewById(R.id.buttonShowMore).getVisibility() == View.VISIBLE);
        assertEquals(0, count(main));

        ((EditText) main.findViewById(R.id.editTextUsername)).setText(man.name.substring(1));
        main.findViewById(R.id.buttonSearchUsername).performClick();
        waitFor(() -> count(main) == 1);
        assertEquals(man.name, username(main, 0));
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals(man.name, shadowOf(main).getNextStartedActivity().getStringExtra("username"));
    }

    @Test
    public void favoriteShowsInBothListsAndNotifications() throws Exception {
        Stub fan = new Stub("fan").logIn();
        Stub star = new Stub("star");
        // The favorite is added straight through the API rather than through a profile screen.
        Stub.post(Stub.SIMPLE + "favorite_add", "token", fan.simpleToken, "favorited_username", star.name);

        MainActivity favorites = section(ProfileListFragment.FAVORITES);
        assertEquals(1, count(favorites));
        assertEquals(star.name, username(favorites, 0));

        // Logging in as star overwrites the stored tokens, so the next sections run as star.
        star.logIn();
        MainActivity favoritedMe = section(ProfileListFragment.FAVORITED_ME);
        assertEquals(1, count(favoritedMe));
        assertEquals(fan.name, username(favoritedMe, 0));

        MainActivity notifications = section(ProfileListFragment.NOTIFICATIONS);
        Notification notification = (Notification) ((ListView) notifications.findViewById(R.id.listView)).getItemAtPosition(0);
        assertEquals(fan.name + " added you to favorites", notification.Text);
    }
}
