/*
 * Tests the profile screens against the live server: showing another user's profile, favoriting,
 * reporting and messaging, editing one's own profile and photo, and sending feedback. Each screen
 * is built with Robolectric from the intent the previous one started, and waitFor runs the main
 * looper until the asynchronous answers have been shown. Results are checked both on screen and in
 * what the server keeps for the user.
 */
package com.obvevo.japandatingsite;

import static com.obvevo.japandatingsite.Stub.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Reads a TextView's current text as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsProfileAndFavoriteAddDeleteAndReport() throws Exception {
        Stub me = new Stub("viewer").logIn();
        // the birthday is tomorrow: not 30 yet
        Stub other = new Stub("shown").update("bio", "Likes tea", "gender", "f", "place", "13",
                "birth_date", LocalDate.now().minusYears(30).plusDays(1).toString());

        ShowProfileActivity activity = Robolectric.buildActivity(ShowProfileActivity.class,
                new Intent().putExtra("username", other.name)).setup().get();
        // The description is filled only after the profile loads, so its being non-empty marks the
        // load as done.
        waitFor(() -> !text(activity, R.id.textViewDescription).isEmpty());
        assertEquals(other.name, text(activity, R.id.textViewUsername));
        assertEquals("Likes tea", text(activity, R.id.textViewBio));
        // The expected line puts gender, the age (29, since the birthday is tomorrow) and the
        // place shown for code "13" together.
        assertEquals("Female, 29, Tokyo", text(activity, R.id.textViewDescription));

        View add = activity.findViewById(R.id.buttonAddToFavorites);
        View delete = activity.findViewById(R.id.buttonDeleteFromFavorites);
        // The add and delete buttons are expected to swap visibility after each answer, and the
        // server's favorites array follows.
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        waitFor(() -> delete.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(other.name, me.kept().getJSONArray("favorites").getString(0));
        delete.performClick();
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        assertEquals(0, me.kept().getJSONArray("favorites").length());

        activity.findViewById(R.id.buttonReportUser).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        // The report intent opens feedback with the reported user's name already typed in.
        SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class, report).setup().get();
        assertEquals(other.name, text(feedback, R.id.editTextFeedback));

        activity.findViewById(R.id.buttonSendMessage).performClick();
        // Send message must start a screen with the profile's username in "talking_to".
        assertEquals(other.name, shadowOf(activity).getNextStartedActivity().getStringExtra("talking_to"));
    }

    @Test
    public void profileUpdateReachesServerAndMyProfile() throws Exception {
        Stub me = new Stub("updater").logIn();
        ProfileUpdateActivity update = Robolectric.setupActivity(ProfileUpdateActivity.class);
        Spinner places = (Spinner) update.findViewById(R.id.spinnerPlace);
        // The places spinner fills in the background, and selecting an entry before it has more
        // than one item would pick nothing useful.
        waitFor(() -> places.getCount() > 1);
        ((EditText) update.findViewById(R.id.editTextBio)).setText("Hello from Osaka");
        ((EditText) update.findViewById(R.id.editTextBirthDate)).setText("1990-01-01");
        ((RadioGroup) update.findViewById(R.id.radioGroupGender)).check(R.id.radioMale);
        places.setSelection(2);
        update.findViewById(R.id.buttonSave).performClick();
        waitFor(update::isFinishing);
        assertEquals("Hello from Osaka", me.kept().getString("bio"));
        assertEquals("m", me.kept().getString("gender"));
        // Spinner entry 2 is expected to map to place code "27", which the profile later shows as
        // Osaka.
        assertEquals("27", me.kept().getString("place"));
        // No choice for looking_for_male is made on screen, and the server is expected to keep
        // "0".
        assertEquals("0", me.kept().getString("looking_for_male"));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(6);
        // Menu item 6 is expected to show the user's own profile, whose fields load
        // asynchronously, so both the button and the description are waited for.
        waitFor(() -> main.findViewById(R.id.buttonUpdate) != null && text(main, R.id.textViewDescription).endsWith("Osaka"));
        assertEquals("Hello from Osaka", text(main, R.id.textViewBio));
        main.findViewById(R.id.buttonUpdate).performClick();

        ProfileUpdateActivity again = Robolectric.buildActivity(ProfileUpdateActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Spinner placesAgain = (Spinner) again.findViewById(R.id.spinnerPlace);
        waitFor(() -> placesAgain.getCount() > 1);
        // Reopening the update screen must preselect the saved place.
        assertEquals("27", ((ProfilePlace) placesAgain.getSelectedItem()).Code);
        assertEquals("Hello from Osaka", text(again, R.id.editTextBio));
    }

    @Test
    public void photoUploadShowsAtBigPicture() throws Exception {
        Stub me = new Stub("photo").logIn();
        File picked = File.createTempFile("picked", ".png");
        // The 7 by 5 size is later used to tell the uploaded picture from the placeholder.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", picked);

        ProfileUpdateActivity update = Robolectric.setupActivity(ProfileUpdateActivity.class);
        update.findViewById(R.id.buttonPhoto).performClick();
        Intent pick = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands back the temp file as if it had been picked, and the screen is expected to upload
        // it and finish.
        shadowOf(update).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(update::isFinishing);
        File kept = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "profile.jpg");
        // The kept copy must match the picked file byte for byte, even though it is named .jpg.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(kept.toPath()));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(6);
        waitFor(() -> main.findViewById(R.id.buttonBigPicture)).performClick();
        Intent big = shadowOf(main).getNextStartedActivity();
        // The big-picture URL is built from SIMPLE_IMAGE_PROFILE_URL, the username and ".jpg".
        assertEquals(SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + me.name + ".jpg", big.getStringExtra("image_url"));
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, big).setup().get();
        ImageView imageView = (ImageView) photo.findViewById(R.id.imageView);
        // Ion loads a picture when the screen draws it
        Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            imageView.draw(screen);
            // A width of 7 means the uploaded picture, not the placeholder, is shown.
            return imageView.getDrawable().getIntrinsicWidth() == 7;
        });
    }

    @Test
    public void feedbackSendsTextAndKeepsEmptyOpen() throws Exception {
        Stub me = new Stub("feedback").logIn();
        SendFeedbackActivity activity = Robolectric.setupActivity(SendFeedbackActivity.class);
        View progressBar = activity.findViewById(R.id.progressBar);
        // Sending with an empty box is expected to hide the bar again, show the error toast and
        // leave the screen open.
        activity.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> progressBar.getVisibility() == View.GONE);
        assertEquals("Connection or other problems(#5)", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.editTextFeedback)).setText("Nice app");
        activity.findViewById(R.id.buttonSend).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Feedback sent.", ShadowToast.getTextOfLatestToast());
        // The sent text must be the first entry of the user's feedbacks on the server.
        assertEquals("Nice app", me.kept().getJSONArray("feedbacks").getString(0));
    }
}
