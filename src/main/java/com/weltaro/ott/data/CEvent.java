/*
 * Parses an event from JSON into its id, title, thumbnail, state, popularity, link list and start
 * and end dates. Dates go through parseDate, which returns the current time for a malformed
 * string. JSON errors are logged through buildError, and the fields after the failing key stay
 * unset.
 */
package com.weltaro.ott.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definition of an event in MAS
 * 
 */
public class CEvent extends CDataObject {

    private String id;
    private Calendar start_date;
    private Calendar end_date;
    private String thumbnail;
    private String title;
    private String current_state;
    private ArrayList<String> links;
    private int popularity;

    @Override
    public String toString() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formats both dates as "yyyy-MM-dd HH:mm:ss" and ends with the popularity and the link
        // count, so both dates and the links list must have been parsed.
        return String.format("#%s %s %s-%s %s 人氣 %d %d links", id, title,
                f.format(start_date.getTime()), f.format(end_date.getTime()),
                current_state, popularity, links.size());
    }

    public CEvent(JSONObject json) {
        super(json);
        try {
            id = json.getString("id");
            start_date = CEvent.parseDate(json.getString("start_date"));
            end_date = CEvent.parseDate(json.getString("end_date"));
            thumbnail = json.getString("thumbnail");
            title = json.getString("title");
            current_state = json.getString("current_state");
            links = new ArrayList<String>();
            JSONArray linkArray = json.getJSONArray("links");
            for (int i = 0; i < linkArray.length(); i++) {
                links.add(linkArray.getString(i));
            }
            // Read last, so when any earlier key fails, popularity keeps its default of 0.
            popularity = json.getInt("popularity");
        } catch (JSONException e) {
            this.buildError(json, e);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnail;
    }

    public String getId() {
        return id;
    }

    public Calendar getStartDate() {
        return start_date;
    }

    public Calendar getEndDate() {
        return end_date;
    }
}
