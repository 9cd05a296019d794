package com.minevel.media;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a program, {"content":[{unit}, ...]}, into the units that APSMediaPlayer.playMediaUnits
 * plays.
 */
public class APSMediaBuilder {

    private final List<APSMediaUnit> mediaUnits = new ArrayList<>();

    /** Data that is not such a program gives no units. */
    public void configureFromData(String data) {
        mediaUnits.clear();
        try {
            JSONArray content = new JSONObject(data).getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                mediaUnits.add(new APSMediaUnit(content.getJSONObject(i)));
            }
        } catch (JSONException e) {
            mediaUnits.clear();
            Log.w("APSMediaBuilder", "Not a program: " + e.getMessage());
        }
    }

    public List<APSMediaUnit> mediaUnits() {
        return mediaUnits;
    }
}
