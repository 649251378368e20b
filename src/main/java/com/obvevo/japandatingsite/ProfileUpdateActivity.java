/*
 * Edits the user's profile. The form is filled from SharedPreferences, and Save gathers the fields
 * into a map, writes that map back to the preferences, then sends it with APIHelper.profileUpdate.
 * A second path lets the user pick an image, which is copied into the app's data folder and
 * uploaded with profilePhotoUpdate. The preferences serve as the local copy of the profile, so the
 * form reopens with the last saved values whatever the server answered.
 */
package com.obvevo.japandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileUpdateActivity extends ActionBarActivity {

    /**
     * Request code that onActivityResult checks to recognize the picker's result.
     */
    private static final int PICK_PHOTO = 1;

    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The content root, so Helper.putText can find the edit texts by id.
        final View view = findViewById(android.R.id.content);
        final RadioGroup genderRadioGroup = (RadioGroup) findViewById(R.id.radioGroupGender);
        final CheckBox lookingForMaleCheckBox = (CheckBox) findViewById(R.id.checkBoxLookingForMale);
        final CheckBox lookingForFemaleCheckBox = (CheckBox) findViewById(R.id.checkBoxLookingForFemale);
        final Spinner placeSpinner = (Spinner) findViewById(R.id.spinnerPlace);
        final ProgressBar progressBarCenter = (ProgressBar) findViewById(R.id.progressBarCenter);
        // Read once at creation, and an empty token is passed on as it is.
        final String token = mSharedPreferences.getString("simple_token", "");

        // the form shows what was saved last
        ((EditText) findViewById(R.id.editTextBio)).setText(mSharedPreferences.getString("bio", ""));
        ((EditText) findViewById(R.id.editTextBirthDate)).setText(mSharedPreferences.getString("birth_date", ""));
        ((EditText) findViewById(R.id.editTextAgeStart)).setText(mSharedPreferences.getString("looking_for_age_start", ""));
        ((EditText) findViewById(R.id.editTextAgeEnd)).setText(mSharedPreferences.getString("looking_for_age_end", ""));
        String gender = mSharedPreferences.getString("gender", "");
        // Any saved value other than m checks female; an empty value leaves no button checked.
        if (!gender.isEmpty()) genderRadioGroup.check(gender.equals("m") ? R.id.radioMale : R.id.radioFemale);
        lookingForMaleCheckBox.setChecked(mSharedPreferences.getString("looking_for_male", "").equals("1"));
        lookingForFemaleCheckBox.setChecked(mSharedPreferences.getString("looking_for_female", "").equals("1"));

        List<ProfilePlace> profilePlaceList = new ArrayList<>();
        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(this, profilePlaceList);
        placeSpinner.setAdapter(profilePlaceAdapter);
        // The saved place code is passed here, where the search screen passes an empty string.
        APIHelper.getPlaces(this, token, placeSpinner, profilePlaceAdapter, profilePlaceList, mSharedPreferences.getString("place", ""));

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<>();
                // Blank text fields stay out of the map, so they neither overwrite the stored
                // preference nor go to the server.
                Helper.putText(map, "bio", view, R.id.editTextBio);
                Helper.putText(map, "birth_date", view, R.id.editTextBirthDate);
                Helper.putText(map, "looking_for_age_start", view, R.id.editTextAgeStart);
                Helper.putText(map, "looking_for_age_end", view, R.id.editTextAgeEnd);
                int gender = genderRadioGroup.getCheckedRadioButtonId();
                // -1 means no button is checked, so gender is left out.
                if (gender != -1) map.put("gender", gender == R.id.radioMale ? "m" : "f");
                // Unlike text fields, both checkboxes are always sent as 1 or 0, so unchecking one
                // clears it.
                map.put("looking_for_male", lookingForMaleCheckBox.isChecked() ? "1" : "0");
                map.put("looking_for_female", lookingForFemaleCheckBox.isChecked() ? "1" : "0");
                ProfilePlace place = (ProfilePlace) placeSpinner.getSelectedItem();
                // Code 0 and a null selection are not sent, so the stored place stays as it was.
                if (place != null && !place.Code.equals("0")) map.put("place", place.Code);

                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // Only keys in the map are written; keys left out keep their earlier saved values.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    editor.putString(entry.getKey(), entry.getValue());
                }
                // commit writes synchronously before the upload starts, so the preferences hold
                // the new values even if the server call fails.
                editor.commit();

                progressBarCenter.setVisibility(View.VISIBLE);
                APIHelper.profileUpdate(ProfileUpdateActivity.this, progressBarCenter, token, map, ProfileUpdateActivity.this);
            }
        });

        findViewById(R.id.buttonPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that provides image content can answer, and its result comes back to
                // onActivityResult with PICK_PHOTO.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO);
            }
        });
    }

    // keeps the picked picture as the data folder's profile.jpg and uploads it
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and results without data are ignored.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null) {
            return;
        }
        // A fixed name, so each pick overwrites the previous copy.
        String picFile = getApplicationInfo().dataDir + "/profile.jpg";
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(picFile);
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            // On a read or write error the upload is skipped and only a short toast is shown.
            Toast.makeText(this, "Error.", Toast.LENGTH_SHORT).show();
            return;
        }
        TextView uploadingTextView = (TextView) findViewById(R.id.textViewUploading);
        ProgressBar progressBarCenter = (ProgressBar) findViewById(R.id.progressBarCenter);
        // Both indicators are shown here and handed to profilePhotoUpdate with the file path.
        uploadingTextView.setVisibility(View.VISIBLE);
        progressBarCenter.setVisibility(View.VISIBLE);
        APIHelper.profilePhotoUpdate(this, uploadingTextView, progressBarCenter,
                mSharedPreferences.getString("simple_token", ""), picFile);
    }
}
