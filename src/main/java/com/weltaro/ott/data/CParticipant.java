/*
 * Parses a participant from JSON into its id, name, thumbnail, current state and list of link
 * strings. A JSON error is logged through buildError, and the fields after the failing key stay
 * null.
 */
package com.weltaro.ott.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CParticipant extends CDataObject {

    private String id;
    private String thumbnail;
    private String name;
    private String current_state;
    private ArrayList<String> links;

    public CParticipant(JSONObject json) {
        super(json);
        try {
            id = json.getString("id");
            thumbnail = json.getString("thumbnail");
            name = json.getString("name");
            current_state = json.getString("current_state");
            links = new ArrayList<String>();
            JSONArray linkArray = json.getJSONArray("links");
            for (int i = 0; i < linkArray.length(); i++) {
                links.add(linkArray.getString(i));
            }
        } catch (JSONException e) {
            this.buildError(json, e);
        }
    }

    public String getThumbnailUrl() {
        return thumbnail;
    }

    @Override
    public String toString() {
        // Reports only the link count; links is created before its array is read, so this needs
        // just the four string keys to have parsed.
        return String.format("id:%s %s %s %d", id, name, current_state,
                this.links.size());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
