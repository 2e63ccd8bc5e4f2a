/*
 * Parses a program from JSON: id, video url, optional channel number, thumbnail, title, activation
 * date, a nested CProgramMeta and an optional list of CEvent. Nested objects parse and log their
 * own errors, while a missing required key here stops parsing at that point via buildError.
 * Programs compare and hash by id alone, so two instances with the same id are equal whatever
 * their other fields hold.
 */
package com.weltaro.ott.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a Program object in MAS.
 * 
 */
public class CProgram extends CDataObject {

    private String id;
    private String url;
    private String chno;
    private String thumbnail;
    private String title;
    private Calendar activated;
    private CProgramMeta metadata;
    private ArrayList<CEvent> events;

    @Override
    public String toString() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Puts the id, title, activation time and event count on one line, then the url, then the
        // metadata's own toString, each on its own line.
        return String.format("#%s %s %s %d events\n%s\n%s", id, title,
                f.format(activated.getTime()), events.size(), url,
                metadata.toString());
    }

    public CProgram(JSONObject json) {
        super(json);
        try {
            id = json.getString("id");
            url = json.getString("url");
            // chno is optional; without it getChNo returns null.
            if(json.has("chno")) {
                chno = json.getString("chno");
            }
            thumbnail = json.getString("thumbnail");
            // A null string and the text "null" both become "", unlike CChannel, which maps "null"
            // to null.
            if (thumbnail == null || thumbnail.equals("null")) {
                thumbnail = "";
            }
            title = json.getString("title");
            activated = parseDate(json.getString("activated"));
            metadata = new CProgramMeta(json.getJSONObject("metadata"));
            events = new ArrayList<CEvent>();
            // Without an "events" key the list stays empty rather than null.
            if (json.has("events")) {
                JSONArray eventArray = json.getJSONArray("events");
                for (int i = 0; i < eventArray.length(); i++) {
                    events.add(new CEvent(eventArray.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            this.buildError(json, e);
        }
    }

    /**
     * get the title of this program
     * 
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * get id
     * 
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * get thumbnail url
     * 
     * @return
     */
    public String getThumbnailUrl() {
        return thumbnail;
    }

    /**
     * get the video url
     * 
     * @return
     */
    public String getUrl() {
        return url;
    }

    /**
     * get the events
     * 
     * @return
     */
    public ArrayList<CEvent> getEvents() {
        return events;
    }

    public String getChNo() {
        return chno;
    }

    /**
     * equals
     * 
     * @param o
     * @return
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CProgram)) {
            return false;
        }
        // Equality uses only id, matching hashCode, so programs act as set or map keys by id.
        return this.id.equals(((CProgram) o).id);
    }

    /**
     * hashcode
     * 
     * @return
     */
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * get meta data
     * 
     * @return
     */
    public CProgramMeta getMeta() {
        return metadata;
    }
}
