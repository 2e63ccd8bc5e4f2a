package com.weltaro.ott.data;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a data object describing the date of program to be
 * broadcast in a channel
 * 
 */
public class CSchedule extends CDataObject {

    private String video_id; // program id this schedule represents
    private Calendar start_date;
    private long duration; // millis

    public CSchedule(JSONObject json) {
        super(json);
        try {
            video_id = json.getString("video_id");
            start_date = CSchedule.parseDate(json.getString("start_date"));
            duration = json.getLong("duration");
        } catch (JSONException e) {
            buildError(json, e);
        }
    }

    /**
     * get program id in this schedule
     * 
     * @return
     */
    public String getProgramId() {
        return video_id;
    }

    /**
     * get start date
     * 
     * @return
     */
    public Calendar getStartDate() {
        return start_date;
    }

    /**
     * get end date
     * 
     * @return
     */
    public Calendar getEndDate() {
        // The end is derived each call from start plus duration, giving a fresh Calendar.
        Calendar c = Calendar.getInstance();
        c.setTime(start_date.getTime());
        // The cast truncates durations past Integer.MAX_VALUE (about 24.8 days) and can wrap them
        // negative.
        c.add(Calendar.MILLISECOND, (int) duration);
        return c;
    }

}
