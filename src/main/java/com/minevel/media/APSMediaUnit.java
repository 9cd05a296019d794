/*
 * Builds one program item from its JSON object. A missing "url" throws JSONException, which makes
 * APSMediaBuilder discard the whole program.
 */
package com.minevel.media;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One item of a program: what to play, from when, and its metadata (title, subtitle, studio,
 * artwork).
 */
public class APSMediaUnit {

    public String url;
    public boolean autoplay;
    public String subtitlesUrl;
    /** In milliseconds. */
    public int initialPlaybackTime;
    public Map<String, Object> metadata = new HashMap<>();

    APSMediaUnit(JSONObject json) throws JSONException {
        url = json.getString("url");
        autoplay = json.optBoolean("autoplay");
        // A missing or JSON-null subtitlesUrl becomes Java null, which loadSubtitles treats as no
        // subtitles.
        subtitlesUrl = json.isNull("subtitlesUrl") ? null : json.getString("subtitlesUrl");
        // A missing or non-numeric value gives 0, so the unit starts from the beginning.
        initialPlaybackTime = json.optInt("initialPlaybackTime");
        JSONObject data = json.optJSONObject("metadata");
        if (data != null) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                metadata.put(key, data.get(key));
            }
        }
    }
}
