/*
 * Holds a program's metadata parsed from JSON: duration in milliseconds, plus description and
 * category as required keys, and director, author, actor, content rating and popularity only when
 * present. Optional fields keep "" or 0 when absent. A failing required key is logged through
 * buildError, and the later fields keep those defaults.
 */
package com.weltaro.ott.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definition of program meta in MAS
 * 
 */
public class CProgramMeta extends CDataObject {

    private int duration; // millis
    private String description = "";
    private String category = "";
    private String director = "";
    private String author = "";
    private String actor = "";
    private String content_rating = "";
    private int popularity = 0;

    public CProgramMeta(JSONObject json) {
        super(json);
        try {
            // Read first, so if it fails every other field keeps its default.
            duration = json.getInt("duration");
            description = json.getString("description");
            category = json.getString("category");
            if (json.has("director")) {
                director = json.getString("director");
            }
            if (json.has("author")) {
                author = json.getString("author");
            }
            if (json.has("actor")) {
                actor = json.getString("actor");
            }

            if (json.has("content_rating")) {
                content_rating = json.getString("content_rating");
            }

            if (json.has("popularity")) {
                popularity = json.getInt("popularity");
            }

        } catch (JSONException e) {
            buildError(json, e);
        }
    }

    @Override
    public String toString() {
        // Integer division turns milliseconds into whole minutes and drops the remainder: 5400000
        // gives 90 and 119999 gives 1.
        return String.format("%dmin %s %s %s %s %s pop%d\n%s", duration / 60000,
                category, director, author, actor, content_rating, popularity,
                description);
    }

    /**
     * Returns milliseconds, not the minutes that toString shows.
     */
    public int getDuration() {
        return duration;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getDirector() {
        return director;
    }

    public String getAuthor() {
        return author;
    }

    public String getActor() {
        return actor;
    }

    public String getContent_rating() {
        return content_rating;
    }

    public int getPopularity() {
        return popularity;
    }
}
