package com.weltaro.ott.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description of a Ad from MAS message
 * 
 */
public class CAd extends CDataObject {

    private long bookmark;
    private String vast_url;

    /**
     * All fields are read in order inside one try block, so a missing key leaves the later fields
     * unset; the error is logged, not thrown.
     */
    public CAd(JSONObject json) {
        super(json);
        try {
            bookmark = json.getLong("bookmark");
            vast_url = json.getString("vast_url");
        } catch (JSONException e) {
            buildError(json, e);
        }
    }

    /**
     * playback position at which this ad starts
     * 
     * @return
     */
    public long getBookmark() {
        return bookmark;
    }

    public String getVASTUrl() {
        return vast_url;
    }

}
