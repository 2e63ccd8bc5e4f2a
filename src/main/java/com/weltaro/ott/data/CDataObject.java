package com.weltaro.ott.data;

import com.weltaro.ott.CLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Represents a json-parsed object from MAS message.
 * 
 */
public abstract class CDataObject {

    private String jsonString;

    /**
     * constructor with json
     * 
     * @param json
     */
    protected CDataObject(JSONObject json) {
        // The constructor stores this string even when the subclass parse then fails, so the raw
        // message is never lost.
        jsonString = json.toString();
    }

    protected CDataObject() {
    }

    /**
     * when meet error while parsing json object
     * 
     * @param json
     * @param e
     */
    protected void buildError(JSONObject json, Exception e) {
        // Only logs; the object stays half-built with whatever fields were set before the error.
        CLog.e(String.format("Error while building data object %s, json=%s",
                getClass().getName(), json.toString()), e);
    }

    /**
     * parse string formatted in "yyyy-MM-dd HH:mm:ss"
     * 
     * @param dateString
     * @return
     */
    public static Calendar parseDate(String dateString) {
        // On a parse error this returns the current time rather than null, so a bad date silently
        // reads as now.
        Calendar cal = Calendar.getInstance();
        // The format is built per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            cal.setTime(sdf.parse(dateString));
        } catch (ParseException e) {
            CLog.e("Parse date error: " + dateString, e);
        }
        return cal;
    }

    /**
     * get the json string from which this object was parsed
     * 
     * @return
     */
    public String toJSONString() {
        return jsonString;
    }
}
