/*
 * Static helpers for the profile screens: one turns a birth date into an age, and one copies
 * filled text fields into a request map.
 */
package com.obvevo.japandatingsite;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class Helper {

    // birth_date as the server sends it, "yyyy-MM-dd"; the age in whole years, as text
    public static String BirthDateToAge(String birthDate) {
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthDate));
        } catch (ParseException e) {
            // Unparseable input yields an empty string instead of an exception.
            return "";
        }
        Calendar today = Calendar.getInstance();
        // Birthday not reached yet this year: month*100+day compares the two dates, and since a
        // day is at most 31 it never outweighs a month. For example, today at month index 4, day
        // 19 gives 419, which is below a birthday at month index 4, day 20 (420), so one year is
        // taken off.
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH)
                < birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return String.valueOf(age);
    }

    // puts a text field's value into the map when the user filled it
    static void putText(HashMap<String, String> map, String key, View view, int id) {
        String text = ((EditText) view.findViewById(id)).getText().toString().trim();
        // Blank or whitespace-only fields leave the key out, so no empty value is sent.
        if (!TextUtils.isEmpty(text)) map.put(key, text);
    }
}
