/*
 * Tests log-in, sign-up and log-out of MainActivity against the live server. submit() builds a
 * fresh activity, fills the form and clicks a button, and the tests then wait for the started
 * activity, toast or dialog. Results are checked in the app's default SharedPreferences and in
 * what the server keeps for the user. Because the prefs are shared by every test in the run, each
 * test sets up or clears what it relies on.
 */
package com.obvevo.japandatingsite;

import static com.obvevo.japandatingsite.Stub.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * The email field is filled too, derived from the username, since sign-up and log-in share
     * this one form.
     */
    private MainActivity submit(int button, String username, String password) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(username + "@example.com");
        activity.findViewById(button).performClick();
        return activity;
    }

    @Test
    public void signUpThenLogInAsTheNewUser() throws Exception {
        // nanoTime modulo 100000000 keeps at most eight digits, so repeated runs against the same
        // server get a fresh name, for example "newcomer12345678".
        String username = "newcomer" + System.nanoTime() % 100000000;
        final MainActivity signup = submit(R.id.buttonSignup, username, "pw1");
        Intent next = waitFor(() -> shadowOf(signup).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(username, prefs.getString("username", null));
        String simpleToken = prefs.getString("simple_token", null);
        assertNotNull(simpleToken);

        // Clearing the prefs makes the log-in fetch the tokens again, and the same simple_token
        // must come back.
        prefs.edit().clear().commit();
        final MainActivity login = submit(R.id.buttonLogin, username, "pw1");
        waitFor(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(simpleToken, prefs.getString("simple_token", null));
        assertNotNull(prefs.getString("melon_token", null));
    }

    @Test
    public void takenUsernameAndWrongPasswordStayLoggedOut() throws Exception {
        // The user already exists, so signing up with its name must fail.
        Stub user = new Stub("taken");
        final MainActivity signup = submit(R.id.buttonSignup, user.name, "other");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Username Not Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        final MainActivity login = submit(R.id.buttonLogin, user.name, "wrong");
        waitFor(() -> ShadowToast.getLatestToast());
        assertEquals("Error, check your username or password.", ShadowToast.getTextOfLatestToast());
        // A failed log-in must hide the progress bar, start no activity and save no token.
        assertEquals(View.GONE, login.findViewById(R.id.progressBarCenter).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertNull(prefs.getString("simple_token", null));
    }

    @Test
    public void loggedInRegistersPushThenLogsOut() throws Exception {
        final Stub user = new Stub("regular").logIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(WSService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The registration id the server is expected to keep both under gcm_reg_id and under
        // gcm.simple_japan.
        String pushId = "com.obvevo.japandatingsite:YOUR_GCM_SENDER_ID_MELON,YOUR_GCM_SENDER_ID_MELON_NEW,YOUR_GCM_SENDER_ID_SIMPLE";
        // Registration runs in the background, so the test polls the server until the simple_japan
        // entry appears.
        waitFor(() -> user.kept().getJSONObject("gcm").has("simple_japan"));
        assertEquals(pushId, user.kept().getString("gcm_reg_id"));
        assertEquals(pushId, user.kept().getJSONObject("gcm").getString("simple_japan"));

        // Menu item 7 is expected to show a section with a button that opens a view intent.
        shadowOf(activity).clickMenuItem(7);
        waitFor(() -> activity.findViewById(R.id.buttonOpenMelonChat));
        activity.findViewById(R.id.buttonOpenMelonChat).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // R.id.button on that section logs out. The prefs must end empty and a GAv4 log line must
        // name /profile/logout.
        activity.findViewById(R.id.button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log -> log.msg.contains("/profile/logout")));
        // The activity started after log-out is built to check that it shows the log-in form
        // again.
        MainActivity loggedOut = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(loggedOut.findViewById(R.id.buttonLogin));
    }
}
