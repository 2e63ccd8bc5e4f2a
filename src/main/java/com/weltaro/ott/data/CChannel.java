/*
 * Builds a channel from one JSON object: its number, category, title and thumbnail, plus its
 * highlight programs and schedule entries, which are wrapped together in a CChannelContent. Parse
 * failures are logged through buildError rather than thrown, so a partly built channel can result.
 */
package com.weltaro.ott.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description of a Channel in MAS message.
 * 
 */
public class CChannel extends CDataObject {

    /**
     * Starts as an empty string so isNo and toString still work when the "no" key cannot be read.
     */
    private String no = "";
    private String category;
    private String thumbnail;
    private String title;
    private CChannelContent hightlights;

    /**
     * constructor
     * 
     * @param json
     */
    public CChannel(JSONObject json) {
        super(json);
        try {
            no = json.getString("no");
            thumbnail = json.getString("thumbnail");
            // The literal text "null" becomes a real null, so callers test getThumbnailUrl for
            // null rather than for that string.
            if (thumbnail.equals("null")) {
                thumbnail = null;
            }
            category = json.getString("category");
            title = json.getString("title");

            // Parse highlight videos
            ArrayList<CProgram> programs = new ArrayList<CProgram>();
            JSONArray videoArray = json.getJSONArray("highlight_videos");
            int i;
            for (i = 0; i < videoArray.length(); i++) {
                programs.add(new CProgram(videoArray.getJSONObject(i)));
            }

            // Parse schedule array
            JSONArray schedule = json.getJSONArray("schedule");
            ArrayList<CSchedule> cschedule = new ArrayList<CSchedule>();
            for (i = 0; i < schedule.length(); i++) {
                cschedule.add(new CSchedule(schedule.getJSONObject(i)));
            }

            // Save
            hightlights = new CChannelContent(cschedule, programs);
        } catch (JSONException e) {
            buildError(json, e);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnail;
    }

    @Override
    public String toString() {
        // Number and title are joined with no separator, so "5" and "News" give "5News".
        return String.format("%s%s", no, title);
    }

    public String getCategory() {
        return category;
    }

    public boolean isNo(String chno) {
        return no.equals(chno);
    }

    public String getNo() {
        return no;
    }

    /**
     * get highlights
     * 
     * @return
     */
    public CChannelContent getHighlights() {
        return hightlights;
    }

}
