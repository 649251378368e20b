/*
 * Wraps the app's HTTP calls to two backends as static methods. Each one builds an Ion request,
 * posts form or multipart fields, and handles the string reply in a callback that updates the
 * views, lists and adapters the caller passed in. Sign-in is a chain. loginUser or melonCreateUser
 * gets a melon token and stores it with the username in default SharedPreferences, then calls
 * simpleGetToken. That call trades the melon token for a simple token, stores it and opens
 * MainActivity. Across the callbacks a null result means a transport failure, and a JSONException
 * means the reply was not the expected JSON. An "error" key or a false "success" flag means the
 * server refused.
 */
package com.obvevo.japandatingsite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields. Its only state lives in SharedPreferences and in the views, lists and adapters
 * that callers pass in, which the callbacks later change.
 */
public class APIHelper {

    /**
     * Posts the username and password to MELON_API_GET_USER_TOKEN. On success it stores the
     * returned melon token and the username, then continues into simpleGetToken. The caller is
     * expected to have shown progressBarCenter already. Every failure branch here hides it, while
     * the success path leaves it visible so the spinner stays up until simpleGetToken finishes the
     * chain.
     */
    public static void loginUser(final Context c, final ProgressBar progressBarCenter, final String username, final String password){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

        Ion
                .with(c)
                .load(SimpleConstants.MELON_API_GET_USER_TOKEN)
                .setBodyParameter("username",username)
                .setBodyParameter("password",password)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Ion delivers a null result, with the cause in e, when the request fails.
                        // e is never inspected, so every transport failure shows the same alert.
                        if(result==null){
                            showAlert(c,"Login Error", "Network or other error.");
                            progressBarCenter.setVisibility(View.GONE);
                        }
                        else{
                            Log.d("getusertoken","response received");

                            try {
                                JSONObject jo = new JSONObject(result);
                                // Any reply that carries an "error" key is reported as bad
                                // credentials, whatever the key's value is.
                                if(jo.has("error")){
                                    progressBarCenter.setVisibility(View.GONE);

                                    Toast.makeText(c,"Error, check your username or password.",Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    // getString throws JSONException when "token" is missing, so a
                                    // reply with neither "error" nor "token" ends in the generic
                                    // "Error." toast below.
                                    String token = jo.getString("token");

                                    // Two separate edits, each committed synchronously. Both
                                    // values are saved before the second request, so they stay
                                    // stored even if the simple sign-in step then fails.
                                    sharedPreferences.edit().putString("melon_token",token).commit();
                                    sharedPreferences.edit().putString("username",username).commit();

                                    // The same progress bar is passed along, so one spinner covers
                                    // both requests and whichever step ends the chain hides it.
                                    APIHelper.simpleGetToken(c,progressBarCenter,token);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                progressBarCenter.setVisibility(View.GONE);

                                Toast.makeText(c,"Error.",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Second step of every sign-in. It posts the melon token to SIMPLE_API_MELON_SIGNIN and stores
     * the returned token under "simple_token". On success it hides the progress bar and starts
     * MainActivity. Both loginUser and melonCreateUser reach this method only after they have
     * already stored "melon_token" and "username".
     */
    public static void simpleGetToken(final Context c, final ProgressBar progressBarCenter, final String melon_token){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        Ion
                .with(c)
                .load(SimpleConstants.SIMPLE_API_MELON_SIGNIN)
                .setBodyParameter("melon_token",melon_token)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A transport failure here leaves the melon token stored from the first
                        // step, while no simple token is written.
                        if(result==null){
                            showAlert(c,"Login Error", "Network or other error.");
                            progressBarCenter.setVisibility(View.GONE);
                        }
                        else{
                            Log.d("simplegettoken","response received");

                            try {
                                JSONObject jo = new JSONObject(result);
                                // As in loginUser, the mere presence of "error" decides failure.
                                if(jo.has("error")){
                                    progressBarCenter.setVisibility(View.GONE);

                                    Toast.makeText(c,"Error, check your username or password?",Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    String token = jo.getString("token");

                                    //saving in settings
                                    sharedPreferences.edit().putString("simple_token",token).commit();

                                    // Hidden before the activity starts, because this is the last
                                    // request in the sign-in chain.
                                    progressBarCenter.setVisibility(View.GONE);

                                    Intent intent = new Intent(c, MainActivity.class);
                                    // NEW_TASK lets startActivity work when c is not an Activity
                                    // context. CLEAR_TOP only matters if a MainActivity instance
                                    // already exists in the task: the activities above it are then
                                    // finished instead of a second copy being stacked.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    c.startActivity(intent);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                progressBarCenter.setVisibility(View.GONE);

                                Toast.makeText(c,"Error.",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Registers a new account at MELON_API_CREATE_USER. It sends the username, password and email,
     * plus a fixed "shuffle_available" value. A reply containing "token" is treated like a
     * successful login: a toast, the melon token and username are stored, and the flow continues
     * into simpleGetToken with the same progress bar.
     */
    public static void melonCreateUser(final Context c, final ProgressBar progressBarCenter, final String username, final String password, final String email){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

        Ion
                .with(c)
                .load(SimpleConstants.MELON_API_CREATE_USER)
                .setBodyParameter("username",username)
                .setBodyParameter("password",password)
                .setBodyParameter("email",email)
                .setBodyParameter("shuffle_available","2")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(result==null)
                        {
                            // Same null-result rule as the other calls: no reply body means a
                            // connection-level failure.
                            APIHelper.showAlert(c,"Account Creation","Connection or other problems(#3)");
                            progressBarCenter.setVisibility(View.GONE);
                        }
                        else{
                            try {
                                JSONObject jo = new JSONObject(result);
                                // Success here is decided by the presence of "token", not by the
                                // absence of "error" as in loginUser.
                                if(jo.has("token")){
                                    String token = jo.getString("token");

                                    Toast.makeText(c,"Signup Complete!",Toast.LENGTH_SHORT).show();

                                    sharedPreferences.edit().putString("melon_token",token).commit();
                                    sharedPreferences.edit().putString("username",username).commit();

                                    APIHelper.simpleGetToken(c,progressBarCenter,token);

                                }
                                else{
                                    progressBarCenter.setVisibility(View.GONE);

                                    // Only the "username_not_available" error produces a message.
                                    // Any other reply without a token just hides the spinner
                                    // silently.
                                    if(jo.has("error") && jo.getString("error").equals("username_not_available")){
                                        APIHelper.showAlert(c,"Username Not Available","Please choose another username.");
                                    }
                                }
                            } catch (JSONException e1) {
                                // Reached when the body is not a JSON object, or when "token" or
                                // "error" is present but not a string.
                                e1.printStackTrace();
                                progressBarCenter.setVisibility(View.GONE);

                                Toast.makeText(c,"Error.",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                });
    }

    /**
     * Posts a partial profile update. Only the nine keys checked below are copied from map into
     * the body, so any other keys are ignored. On success it shows a toast and, when activity is
     * non-null, finishes it. Passing null keeps the current screen open.
     */
    public static void profileUpdate(final Context c, final ProgressBar progressBarCenter, final String simple_token,final HashMap<String,String> map, final Activity activity)
    {
        // b holds the form-body builder so optional fields can be added conditionally before the
        // single asString() call sends the request.
        Builders.Any.U b = Ion
        .with(c)
        .load(SimpleConstants.SIMPLE_API_PROFILE_UPDATE)
        .setBodyParameter("token",simple_token);

        // The decision uses containsKey. A key that is present is sent even when its value is an
        // empty string, so presence alone decides which fields go into the body.
        if(map.containsKey("bio"))b.setBodyParameter("bio",map.get("bio"));
        if(map.containsKey("gender"))b.setBodyParameter("gender",map.get("gender"));
        if(map.containsKey("looking_for_male"))b.setBodyParameter("looking_for_male",map.get("looking_for_male"));
        if(map.containsKey("looking_for_female"))b.setBodyParameter("looking_for_female",map.get("looking_for_female"));
        if(map.containsKey("place"))b.setBodyParameter("place",map.get("place"));

        // The age range is sent as two independent fields. Either bound may be present without the
        // other.
        if(map.containsKey("looking_for_age_start"))b.setBodyParameter("looking_for_age_start",map.get("looking_for_age_start"));
        if(map.containsKey("looking_for_age_end"))b.setBodyParameter("looking_for_age_end",map.get("looking_for_age_end"));
        if(map.containsKey("birth_date"))b.setBodyParameter("birth_date",map.get("birth_date"));
        // Lets the same endpoint also carry a push registration id when the caller includes one.
        if(map.containsKey("gcm_reg_id"))b.setBodyParameter("gcm_reg_id",map.get("gcm_reg_id"));



        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Both the submitted map and the raw reply are logged on every completion,
                // including failures.
                Log.d("API UPDATE PROFILE MAP", "->"+map.toString());
                Log.d("API UPDATE PROFILE RESULT","->"+result);

                if(result==null)
                {
                    APIHelper.showAlert(c, "Profile Update", "Connection or other problems(#3)");
                    progressBarCenter.setVisibility(View.GONE);
                }
                else{
                    try {
                        JSONObject jo = new JSONObject(result);
                        // Any reply containing "error" gets the generic "(#2)" alert. The error
                        // value itself is not shown.
                        if(jo.has("error"))
                        {
                            APIHelper.showAlert(c,"Error.","Error occurred(#2)");
                            progressBarCenter.setVisibility(View.GONE);
                        }
                        else{
                            progressBarCenter.setVisibility(View.GONE);
                            Toast.makeText(c,"Update Complete!",Toast.LENGTH_SHORT).show();

                            // Finishing happens only on success, so after a failure the user stays
                            // on the form with their input intact.
                            if (activity!=null){
                                activity.finish();
                            }
                        }

                    } catch (JSONException je) {
                        // A non-JSON reply hides the spinner and alerts, just like the other
                        // failure branches, so the spinner is never left running.
                        APIHelper.showAlert(c,"Error.","Unpredicted error.");
                        progressBarCenter.setVisibility(View.GONE);
                        je.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Refreshes the user's last-seen state and push registration. The work runs inside an
     * AsyncTask because GoogleCloudMessaging.register blocks on network I/O and must stay off the
     * main thread. It posts to SIMPLE_API_UPDATE_LAST_SEEN and, when a registration id was
     * obtained, also to MELON_API_UPDATE_GCM_ID_WITH_NAMESPACE. Both requests are fire-and-forget,
     * with no result reported back to the caller.
     */
    public static void updateLastSeen(final Context c, final String simple_token, final String melon_token)
    {
        // Raw AsyncTask with no result type. Only doInBackground is overridden, so nothing runs
        // afterwards on the main thread.
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {


                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(c);
                // Starts empty so that, if registration throws, the id parameter is left out and
                // the second request is skipped. The last-seen request is still sent.
                String gcm_reg_id = "";

                try {
                    // A single register call with three sender ids returns one registration id
                    // shared by all of them. That id is then sent to both backends.
                    gcm_reg_id = gcm.register(SimpleConstants.GCM_SENDER_ID_MELON,SimpleConstants.GCM_SENDER_ID_MELON_NEW,SimpleConstants.GCM_SENDER_ID_SIMPLE);
                } catch (IOException e) {
                    Log.d("GCM_ERROR","error",e);
                    e.printStackTrace();
                }

                // Built after registration so the id, if any, can be attached to the same request.
                Builders.Any.U b = Ion
                .with(c)
                .load(SimpleConstants.SIMPLE_API_UPDATE_LAST_SEEN)
                .setBodyParameter("token", simple_token);

                // Sent only when non-empty, so a failed registration never overwrites the stored
                // id with a blank one.
                if(!TextUtils.isEmpty(gcm_reg_id)){
                    b.setBodyParameter("gcm_reg_id",gcm_reg_id);
                }

                // The empty callback discards the reply. Failures of the last-seen update are
                // neither shown nor logged.
                b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                    }
                });

                if(!TextUtils.isEmpty(gcm_reg_id)){
                    // asString() alone starts the request. No callback is attached, so its reply
                    // and any error are dropped.
                    Ion
                    .with(c)
                    .load(SimpleConstants.MELON_API_UPDATE_GCM_ID_WITH_NAMESPACE)
                    .setBodyParameter("token", melon_token)
                    .setBodyParameter("namespace",SimpleConstants.MELON_NAMESPACE)
                    .setBodyParameter("gcm_reg_id",gcm_reg_id)
                    .asString();
                }




                // There is no result because nothing in this task consumes one.
                return null;
            }
        }.execute();



    }

    /**
     * Uploads a profile photo as a multipart request with the token and, if the file exists, the
     * image under "photo". Completion always hides both progressBarCenter and textView first. On
     * success it casts c to Activity and finishes it, so c must be an Activity; any other Context
     * would throw ClassCastException at that point.
     */
    public static void profilePhotoUpdate(final Context c, final TextView textView, final ProgressBar progressBarCenter, final String simple_token, String pic_file_path)
    {
        // A multipart builder, so the token goes in as a multipart field and shares one body with
        // the file part.
        Builders.Any.M b = Ion
        .with(c)
        .load(SimpleConstants.SIMPLE_API_PROFILE_PHOTO_UPDATE)
        .setMultipartParameter("token", simple_token);

        File file = new File(pic_file_path);
        // A missing file does not stop the request. It is sent with the token only, and the
        // outcome depends on the server reply.
        if(file.exists())
        {
            b.setMultipartFile("photo", file);
        }

        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Hidden before branching, so every outcome, including a JSON failure, clears the
                // busy indicators.
                progressBarCenter.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                if(result==null)
                {
                    APIHelper.showAlert(c, "Profile Photo Update", "Connection or other problems(#3)");
                }
                else{
                    try {
                        JSONObject jo = new JSONObject(result);
                        // As elsewhere, any "error" key gives the generic "(#2)" alert and keeps
                        // the screen open.
                        if(jo.has("error"))
                        {
                            APIHelper.showAlert(c,"Error.","Error occurred(#2)");
                        }
                        else{
                            Toast.makeText(c, "Update Complete!", Toast.LENGTH_SHORT).show();
                            ((Activity)c).finish();
                        }

                    } catch (JSONException je) {
                        APIHelper.showAlert(c,"Error.","Unpredicted error.");
                        je.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Loads the place list for a Spinner. It rebuilds profilePlaceList as a placeholder entry with
     * Code "0" at index 0, followed by the server's places in reply order. It then selects
     * selected_place_code if that code is found. The request carries no body parameters.
     */
    public static void getPlaces(final Context c, final String simple_token, final Spinner spinner, final ProfilePlaceAdapter profilePlaceAdapter, final List<ProfilePlace> profilePlaceList, final String selected_place_code)
    {
        Ion
        .with(c)
        .load(SimpleConstants.SIMPLE_API_GET_PLACES)
        .asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if(result==null)
                {
                    Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();

                        // Cleared before rebuilding so repeated calls do not pile up duplicate
                        // rows in the caller's list.
                        profilePlaceList.clear();

                        // The placeholder keeps index 0 as the "choose" option, so server rows
                        // start at index 1.
                        ProfilePlace pp = new ProfilePlace();
                        pp.Code = "0";
                        pp.Name = c.getString(R.string.choose_place);
                        profilePlaceList.add(pp);

                        for(int i=0;i<length;i++)
                        {
                            ProfilePlace pp1 = new ProfilePlace();
                            // getString throws when "Code" or "Name" is missing. That jumps to the
                            // catch, skipping both the adapter notify and the selection, with the
                            // list only partly rebuilt.
                            pp1.Code = jsonArray.getJSONObject(i).getString("Code");
                            pp1.Name = jsonArray.getJSONObject(i).getString("Name");
                            profilePlaceList.add(pp1);
                        }
                        // The notify must come before setSelection so the spinner already knows
                        // the new row count.
                        profilePlaceAdapter.notifyDataSetChanged();

                        // An empty or null selected code leaves the spinner at whatever position
                        // it already had.
                        if(!TextUtils.isEmpty(selected_place_code))
                        {
                            // Example: the list holds placeholder "0", "13" and "27", and the
                            // selected code is "27". The loop reaches index 2 and sets
                            // chosen_index to 2. There is no break, so if codes repeat, the last
                            // match wins. A selected code of "0" matches the placeholder.
                            int chosen_index = -1;

                            int i;
                            for(i=0;i<profilePlaceList.size();i++)
                            {
                                if( profilePlaceList.get(i).Code.equals(selected_place_code))
                                {
                                    chosen_index = i;
                                }
                            }
                            // A code not found in the list leaves chosen_index at -1, and the
                            // selection is left unchanged.
                            if(chosen_index!=-1)
                            {
                                // Passing false means the selection change is not animated.
                                spinner.setSelection(chosen_index,false);
                            }
                        }
                    } catch (JSONException je) {
                        Toast.makeText(c,"Connection or other problems(#5)",Toast.LENGTH_SHORT).show();

                        je.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Runs a filtered profile search and fills the caller's list. showMoreButton doubles as a mode
     * flag. If it is null this is a fresh search, and the list is replaced. If it is non-null this
     * is a "show more" page: the current list size is sent as "offset" and the new rows are
     * appended. Tapping a row opens ShowProfileActivity for that username.
     */
    public static void profileSearch(final Context c, final ProgressBar progressBar, final HashMap<String,String> map, final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList, final Button showMoreButton)
    {
        Builders.Any.B b = Ion
        .with(c)
        .load(SimpleConstants.SIMPLE_API_SEARCH_PROFILES);

        // Example: with 20 rows already shown, "offset" is sent as "20". The button is hidden
        // while the request is in flight so the same page is not requested twice.
        if(showMoreButton!=null){
            showMoreButton.setVisibility(View.GONE);
            b.setBodyParameter("offset",String.valueOf(resultProfileList.size()));
        }

        // Like profileUpdate, presence of a key in map decides which filters are sent. Absent keys
        // are simply not posted.
        if(map.containsKey("gender"))b.setBodyParameter("gender",map.get("gender"));
        if(map.containsKey("looking_for_male"))b.setBodyParameter("looking_for_male",map.get("looking_for_male"));
        if(map.containsKey("looking_for_female"))b.setBodyParameter("looking_for_female",map.get("looking_for_female"));
        if(map.containsKey("place"))b.setBodyParameter("place",map.get("place"));

        if(map.containsKey("birth_date_start"))b.setBodyParameter("birth_date_start",map.get("birth_date_start"));
        if(map.containsKey("birth_date_end"))b.setBodyParameter("birth_date_end",map.get("birth_date_end"));
        if(map.containsKey("looking_for_age"))b.setBodyParameter("looking_for_age",map.get("looking_for_age"));


        b.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Both the spinner and the paging button are restored before branching, so
                        // a failed page can be retried with the same offset.
                        progressBar.setVisibility(View.GONE);
                        if(showMoreButton!=null)showMoreButton.setVisibility(View.VISIBLE);

                        if(result==null)
                        {
                            Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                        }
                        else{
                            try {
                                JSONArray jsonArray = new JSONArray(result);
                                int length = jsonArray.length();

                                // Only a fresh search clears the list. Paging keeps the existing
                                // rows and appends after them, matching the offset sent.
                                if(showMoreButton==null){
                                    resultProfileList.clear();
                                }
                                for(int i=0;i<length;i++)
                                {
                                    ResultProfile r = new ResultProfile();
                                    // optString with "" defaults lets rows with missing fields
                                    // still be added. Only a non-object array element or a
                                    // non-array body throws.
                                    r.Username = jsonArray.getJSONObject(i).optString("username","");
                                    r.Bio = jsonArray.getJSONObject(i).optString("bio","");
                                    r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date","");
                                    r.Photo = jsonArray.getJSONObject(i).optString("photo","");
                                    r.Place = jsonArray.getJSONObject(i).optString("place","");
                                    resultProfileList.add(r);
                                }
                                resultProfileAdapter.notifyDataSetChanged();

                                // The listener is installed again after each successful load. It
                                // reads resultProfileList at click time, so a position also maps
                                // correctly onto rows appended by later pages.
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        String username = resultProfileList.get(position).Username;

                                        Intent intent = new Intent(c,ShowProfileActivity.class);
                                        intent.putExtra("username",username);

                                        c.startActivity(intent);
                                    }
                                });
                            } catch (JSONException je) {
                                Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();

                                je.printStackTrace();
                            }
                        }
                    }
                });

    }

    /**
     * Same paging scheme as profileSearch, without filters. A null showMoreButton replaces the
     * list, while a non-null one sends the current size as "offset", appends, and hides the button
     * during the request.
     */
    public static void latestProfiles(final Context c, final ProgressBar progressBar, final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList, final Button showMoreButton)
    {
        Builders.Any.B b = Ion
        .with(c)
        .load(SimpleConstants.SIMPLE_API_LATEST_PROFILES);
        if(showMoreButton!=null){
            b.setBodyParameter("offset",String.valueOf(resultProfileList.size()));
            showMoreButton.setVisibility(View.GONE);
        }
        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Restored regardless of outcome, so the user can try the next page again after a
                // failure.
                progressBar.setVisibility(View.GONE);
                if(showMoreButton!=null)showMoreButton.setVisibility(View.VISIBLE);


                if(result==null)
                {
                    Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();

                        // With showMoreButton null, a full reload replaces the rows instead of
                        // appending them.
                        if(showMoreButton==null) {
                            resultProfileList.clear();
                        }

                        for(int i=0;i<length;i++)
                        {
                            ResultProfile r = new ResultProfile();
                            // Uses the same row mapping as the search results, so one
                            // ResultProfileAdapter can show any of these lists.
                            r.Username = jsonArray.getJSONObject(i).optString("username","");
                            r.Bio = jsonArray.getJSONObject(i).optString("bio","");
                            r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date","");
                            r.Photo = jsonArray.getJSONObject(i).optString("photo","");
                            r.Place = jsonArray.getJSONObject(i).optString("place","");
                            resultProfileList.add(r);
                        }
                        resultProfileAdapter.notifyDataSetChanged();

                        // Installed only after a successful parse. Before the first success, taps
                        // do nothing.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String username = resultProfileList.get(position).Username;

                                Intent intent = new Intent(c,ShowProfileActivity.class);
                                intent.putExtra("username",username);

                                c.startActivity(intent);
                            }
                        });
                    } catch (JSONException je) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();

                        je.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads the profiles the token's user has favorited into the caller's list. It never clears
     * the list, so a caller reloading it must clear it first or the rows will be duplicated.
     */
    public static void favoriteList(final Context c, final String token, final ProgressBar progressBar, final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList)
    {
        Builders.Any.B b = Ion
        .with(c)
        .load(SimpleConstants.SIMPLE_API_FAVORITE_LIST);

        b.setBodyParameter("token",token);
        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Hidden on every completion before the result is checked.
                progressBar.setVisibility(View.GONE);

                if(result==null)
                {
                    Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();

                        // No paging here: the whole reply is appended in one pass.
                        for(int i=0;i<length;i++)
                        {
                            ResultProfile r = new ResultProfile();
                            r.Username = jsonArray.getJSONObject(i).optString("username","");
                            r.Bio = jsonArray.getJSONObject(i).optString("bio","");
                            r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date","");
                            r.Photo = jsonArray.getJSONObject(i).optString("photo","");
                            r.Place = jsonArray.getJSONObject(i).optString("place","");
                            resultProfileList.add(r);
                        }
                        resultProfileAdapter.notifyDataSetChanged();

                        // Clicks open ShowProfileActivity with the username, looked up at click
                        // time from the shared list.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String username = resultProfileList.get(position).Username;

                                Intent intent = new Intent(c,ShowProfileActivity.class);
                                intent.putExtra("username",username);

                                c.startActivity(intent);
                            }
                        });
                    } catch (JSONException je) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();

                        je.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same flow as favoriteList against SIMPLE_API_FAVORITED_ME_LIST. It appends the users who
     * favorited the token holder and does not clear the list first.
     */
    public static void peopleFavoritedMeList(final Context c, final String token, final ProgressBar progressBar, final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList)
    {
        Builders.Any.B b = Ion
        .with(c)
        .load(SimpleConstants.SIMPLE_API_FAVORITED_ME_LIST);

        b.setBodyParameter("token",token);
        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Always hidden first, so the spinner never outlives the request.
                progressBar.setVisibility(View.GONE);

                if(result==null)
                {
                    Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();

                        for(int i=0;i<length;i++)
                        {
                            ResultProfile r = new ResultProfile();
                            r.Username = jsonArray.getJSONObject(i).optString("username","");
                            r.Bio = jsonArray.getJSONObject(i).optString("bio","");
                            r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date","");
                            r.Photo = jsonArray.getJSONObject(i).optString("photo","");
                            r.Place = jsonArray.getJSONObject(i).optString("place","");
                            resultProfileList.add(r);
                        }
                        resultProfileAdapter.notifyDataSetChanged();

                        // Each successful load replaces the list's click listener with one that
                        // reads the shared list.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String username = resultProfileList.get(position).Username;

                                Intent intent = new Intent(c,ShowProfileActivity.class);
                                intent.putExtra("username",username);

                                c.startActivity(intent);
                            }
                        });
                    } catch (JSONException je) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();

                        je.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Adds favorited_username to the token holder's favorites, then swaps the add/delete button
     * pair to match. A transport failure or a false "success" shows the add button again. Success
     * hides it and shows the delete button. A non-JSON reply only shows a toast and leaves both
     * buttons unchanged.
     */
    public static void addToFavorites(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton)
    {
        Builders.Any.B b = Ion
                .with(c)
                .load(SimpleConstants.SIMPLE_API_FAVORITE_ADD);

        b.setBodyParameter("token",token);
        b.setBodyParameter("favorited_username", favorited_username);
        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if(result==null)
                {
                    addToFavoritesButton.setVisibility(View.VISIBLE);
                    Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONObject jo = new JSONObject(result);
                        // Defaults to false, so a reply without a "success" key counts as a
                        // failure.
                        boolean success = jo.optBoolean("success",false);

                        if(success)
                        {
                            addToFavoritesButton.setVisibility(View.GONE);
                            deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                        }
                        else{
                            // No message on a refused add. Only the add button returns.
                            addToFavoritesButton.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException je) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        je.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Mirror of addToFavorites against SIMPLE_API_FAVORITE_DELETE. Success shows the add button
     * and hides delete. A transport failure or a false "success" re-shows the delete button so the
     * user can retry.
     */
    public static void deleteFromFavorites(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton)
    {
        Builders.Any.B b = Ion
                .with(c)
                .load(SimpleConstants.SIMPLE_API_FAVORITE_DELETE);

        b.setBodyParameter("token",token);
        b.setBodyParameter("favorited_username", favorited_username);
        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if(result==null)
                {
                    deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                    Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONObject jo = new JSONObject(result);
                        // A missing "success" key is treated as false.
                        boolean success = jo.optBoolean("success",false);

                        if(success)
                        {
                            addToFavoritesButton.setVisibility(View.VISIBLE);
                            deleteFromFavoritesButton.setVisibility(View.GONE);

                        }
                        else{
                            // A refused delete gives no message. Only the delete button comes
                            // back.
                            deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException je) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        je.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Asks whether favorited_username is already a favorite and sets the button pair so exactly
     * one of them is visible. A null result shows a toast. A non-JSON reply is only logged, and
     * both buttons keep their current visibility.
     */
    public static void isFavorited(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton)
    {
        Builders.Any.B b = Ion
                .with(c)
                .load(SimpleConstants.SIMPLE_API_IS_FAVORITED);

        b.setBodyParameter("token",token);
        b.setBodyParameter("favorited_username", favorited_username);
        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if(result==null)
                {
                    Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONObject jo = new JSONObject(result);
                        // A missing "is_favorited" key reads as false, which shows the add button.
                        boolean is_favorited = jo.optBoolean("is_favorited",false);

                        if(is_favorited){
                            addToFavoritesButton.setVisibility(View.GONE);
                            deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                        }
                        else{
                            addToFavoritesButton.setVisibility(View.VISIBLE);
                            deleteFromFavoritesButton.setVisibility(View.GONE);
                        }

                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posts feedback text with the token. It takes SendFeedbackActivity directly so it can finish
     * that screen on success without a cast. A false "success" and a non-JSON reply show the same
     * "(#5)" toast and keep the screen open so the text is not lost.
     */
    public static void sendFeedback(final SendFeedbackActivity activity, final String token, final String text, final ProgressBar progressBar)
    {
        Builders.Any.B b = Ion
                .with(activity)
                .load(SimpleConstants.SIMPLE_API_FEEDBACK_ADD);

        b.setBodyParameter("token",token);
        b.setBodyParameter("text",text);
        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Hidden on every completion.
                progressBar.setVisibility(View.GONE);
                if(result==null)
                {
                    Toast.makeText(activity,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONObject jo = new JSONObject(result);
                        boolean success = jo.optBoolean("success",false);

                        // A missing "success" key defaults to false and takes the failure branch.
                        if(success){
                            Toast.makeText(activity,"Feedback sent.",Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                        else{
                            Toast.makeText(activity,"Connection or other problems(#5)",Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException je) {
                        Toast.makeText(activity,"Connection or other problems(#5)",Toast.LENGTH_SHORT).show();
                        je.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Searches profiles by a username fragment, sent under "username". Results are appended to the
     * caller's list, which is never cleared here. Unlike the other list loaders, it sets no click
     * listener, so any row handling belongs to the caller.
     */
    public static void searchProfileWithUsername(final Context c, final String username_part, final List<ResultProfile> resultProfileList, final ResultProfileAdapter resultProfileAdapter, final ProgressBar progressBar)
    {
        Builders.Any.B b = Ion
        .with(c)
        .load(SimpleConstants.SIMPLE_API_SEARCH_PROFILES_WITH_USERNAME);
        b.setBodyParameter("username",username_part);

        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Always hidden, whatever the outcome.
                progressBar.setVisibility(View.GONE);

                if(result==null)
                {
                    Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONArray jsonArray = new JSONArray(result);

                        int length = jsonArray.length();

                        // Uses the same optString mapping as the other profile lists, so missing
                        // fields become empty strings.
                        for(int i=0;i<length;i++)
                        {
                            ResultProfile r = new ResultProfile();
                            r.Username = jsonArray.getJSONObject(i).optString("username","");
                            r.Bio = jsonArray.getJSONObject(i).optString("bio","");
                            r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date","");
                            r.Photo = jsonArray.getJSONObject(i).optString("photo","");
                            r.Place = jsonArray.getJSONObject(i).optString("place","");
                            resultProfileList.add(r);
                        }

                        resultProfileAdapter.notifyDataSetChanged();
                    } catch (JSONException je) {
                        Toast.makeText(c,"Connection or other problems(#5)",Toast.LENGTH_SHORT).show();
                        je.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads the token holder's notifications. Each array element is mapped to a Notification
     * (text, click type, click value, creation time, missing ones defaulting to "") and appended
     * to the caller's list. The list is not cleared here, and no click handling is attached.
     */
    public static void notificationList(final Context c, String token, final List<Notification> notificationList, final NotificationAdapter notificationAdapter, final ProgressBar progressBar)
    {
        Builders.Any.B b = Ion
                .with(c)
                .load(SimpleConstants.SIMPLE_API_NOTIFICATION_LIST);

        b.setBodyParameter("token",token);

        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Hidden before the result is checked, so every path clears the spinner.
                progressBar.setVisibility(View.GONE);
                if(result==null)
                {
                    Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        // The reply must be a JSON array. An object or an error body lands in the
                        // catch below and shows "(#5)".
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();

                        for(int i=0;i<length;i++)
                        {
                            Notification n = new Notification();
                            n.Text = jsonArray.getJSONObject(i).optString("text","");
                            n.ClickType = jsonArray.getJSONObject(i).optString("click_type","");
                            n.ClickValue = jsonArray.getJSONObject(i).optString("click_value","");
                            n.CreatedAt = jsonArray.getJSONObject(i).optString("created_at","");
                            notificationList.add(n);
                        }
                        notificationAdapter.notifyDataSetChanged();
                    } catch (JSONException je) {
                        Toast.makeText(c,"Connection or other problems(#5)",Toast.LENGTH_SHORT).show();
                        je.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fills a profile screen. The username is shown right away, then the profile is fetched from
     * SIMPLE_API_GET_PROFILE_INFO with the username appended to the URL as given. Bio, a
     * comma-joined description line and the photo are filled in from the reply.
     */
    public static void showProfile(final Context c, String username, final ImageView imageView, final TextView usernameTextView, final TextView bioTextView, final TextView descriptionTextView)
    {
        // Set before the request, so the header shows even when the fetch fails.
        usernameTextView.setText(username);
        Builders.Any.B b = Ion
                .with(c)
                .load(SimpleConstants.SIMPLE_API_GET_PROFILE_INFO+username);

        b.asString()
        .setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if(result==null)
                {
                    Toast.makeText(c,"Connection or other problems(#4)",Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONObject jo = new JSONObject(result);

                        // optString defaults mean absent fields render as empty text instead of
                        // failing the whole parse.
                        bioTextView.setText(jo.optString("bio",""));
                        String birth_date = jo.optString("birth_date","");
                        String gender = jo.optString("gender","");
                        String place = jo.optString("place","");
                        String photo = jo.optString("photo","");

                        List<String> descList = new ArrayList<>();

                        // Only the exact codes "m" and "f" add a gender label. Any other value
                        // leaves gender out of the description.
                        if(gender.equals("m")){
                            descList.add(c.getString(R.string.male));
                        }
                        if(gender.equals("f")){
                            descList.add(c.getString(R.string.female));
                        }
                        // An empty birth date is skipped, so Helper.BirthDateToAge only ever
                        // receives a non-empty string.
                        if(!TextUtils.isEmpty(birth_date)){

                            descList.add(Helper.BirthDateToAge(birth_date));
                        }
                        if(!TextUtils.isEmpty(place)){
                            descList.add(place);
                        }

                        // Example: gender "f", a non-empty birth date and place "Osaka" give
                        // "<female label>, <age text>, Osaka". When all of them are empty, the
                        // text becomes "".
                        descriptionTextView.setText(TextUtils.join(", ",descList));

                        // Loaded asynchronously into imageView, with ic_launcher shown as a
                        // placeholder until the image arrives.
                        Ion
                                .with(c)
                                .load(photo)
                                .withBitmap()
                                .placeholder(R.drawable.ic_launcher)
                                .intoImageView(imageView);
                    } catch (JSONException je) {
                        Toast.makeText(c,"Connection or other problems(#5)",Toast.LENGTH_SHORT).show();
                        je.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Shows a modal message. It is built with c, so c needs to be an Activity context for the
     * dialog window to attach.
     */
    private static void showAlert(Context c, String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);

        alertDialogBuilder.setTitle(title);

        // Not cancelable, so back and outside taps are ignored and only OK closes it.
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    // Left empty because tapping a positive button already dismisses the dialog.
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }
}
