package com.welbetia.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Url patterns given as a JSON array of regular expressions; entries that aren't valid
 * expressions (or text that isn't an array) are left out.
 */
public class UrlPatterns {

    public final List<Pattern> patterns = new ArrayList<Pattern>();

    public UrlPatterns(String jsonArray) {
        if (jsonArray == null || jsonArray.trim().isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(jsonArray);
            for (int i = 0; i < array.length(); i++) {
                try {
                    patterns.add(Pattern.compile(array.getString(i), Pattern.CASE_INSENSITIVE));
                } catch (PatternSyntaxException | JSONException e) {
                    Log.w("UrlPatterns", "Bad url pattern at " + i, e);
                }
            }
        } catch (JSONException e) {
            Log.w("UrlPatterns", "Url patterns are not a JSON array", e);
        }
    }
}
