/*
 * Wraps the content server and the ad server: each public method sets a command name, adds
 * parameters and sends them, then turns the JSON reply into the app's data objects. Most calls use
 * a form-encoded POST, while the session and video usage logs go out as a GET query string and
 * ignore the reply. The command and the parameter list are fields shared by every call on an
 * instance, and the list is never cleared, so a second call on the same instance sends the first
 * call's parameters again. Network and parse failures never throw out of this class; callers get
 * empty lists, null or an error string. Requests block the calling thread.
 */
package com.weltaro.ott.netapi;

import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;

import com.weltaro.ott.ApplicationInstance;
import com.weltaro.ott.CLog;
import com.weltaro.ott.R;
import com.weltaro.ott.data.CAd;
import com.weltaro.ott.data.CChannel;
import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.CEvent;
import com.weltaro.ott.data.CParticipant;
import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.data.CSchedule;
import com.weltaro.ott.data.singleton.SGHightlights;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    private static final boolean DEBUG = false;

    private static final boolean USE_DUMMY_SERVER = false;
    /**
     * Both base URLs are public and non-final, so they can be reassigned at runtime; get and post
     * append the command directly, so each must end with "/", e.g. CONTENT_SERVER_URL +
     * "GetChannelList".
     */
    public static String CONTENT_SERVER_URL = "https://content.example/ott/v1/api/";

    public static String AD_SERVER_URL = "https://ads.example/CProjectTest/";


    /**
     * Sent in the order added; a name added twice is sent twice.
     */
    protected ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
    private String command;

    /**
     * Returns this so calls can be chained.
     */
    public ApiRequest putParameter(String name, String value) {
        parameters.add(new BasicNameValuePair(name, value));
        return this;
    }

    private JSONObject get(String serverUrl) {
        // Builds e.g. base + "sessionStart?clientId=x&authCode=y&"; names and values are
        // percent-encoded first.
        String op = serverUrl + command + "?";
        try{
            Iterator<NameValuePair> iter = parameters.iterator();
            while(iter.hasNext()){
                NameValuePair nv = iter.next();
                op += Uri.encode(nv.getName()) + "=" + Uri.encode(nv.getValue()) + "&";
            }
            // Drops the trailing "&", or the bare "?" when there are no parameters.
            op = op.substring(0, op.length() - 1);

            HttpGet request = new HttpGet(op);
            HttpClient client = new DefaultHttpClient();

            HttpResponse response = client.execute(request);
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            client.getConnectionManager().shutdown();
            // Only logs; the JSONObject constructor below still runs and throws JSONException for
            // a body that is not an object, which is caught.
            if (!result.startsWith("{")) {
                CLog.w("Not JSON: " + result);
            }
            return new JSONObject(result);
        } catch (IOException e) {
            CLog.w("Error when connecting to server", e);
        } catch (JSONException e) {
            CLog.w("Error for non-JSON response", e);
        }

        // Fallback for any failure: callers then get a JSONException from getJSONArray or
        // getString and return their empty or error result.
        return new JSONObject();
    }
    
    private JSONObject post(String serverUrl) {
        // Unlike get, the parameters travel in the request body, not the URL.
        HttpPost request = new HttpPost(serverUrl + command);
        try{
            // UTF-8, declared in the content type: the default ISO-8859-1 turns a Chinese search
            // term into "?".
            UrlEncodedFormEntity postData = new UrlEncodedFormEntity(parameters, "UTF-8");
            request.setEntity(postData);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            client.getConnectionManager().shutdown();
            if (!result.startsWith("{")) {
                CLog.w("Not JSON: " + result);
            }
            return new JSONObject(result);
        } catch (IOException e) {
            CLog.w("Error when connecting to server", e);
        } catch (JSONException e) {
            CLog.w("Error for non-JSON response", e);
        }

        return new JSONObject();
    }

    public List<CChannel> getChannelList() {
        // Must be set before post, which reads it to build the URL.
        command = "GetChannelList";

        JSONObject resp = post(CONTENT_SERVER_URL);

        List<CChannel> ret = new ArrayList<CChannel>();

        // Cleared before parsing, so after a failed request the highlights are empty rather than
        // stale, and afterwards they hold exactly the channels returned.
        SGHightlights.clear();

        try {
            JSONArray chs = resp.getJSONArray("channels");
            // Each entry has its own try, so one malformed channel is logged and skipped while the
            // rest are kept.
            for (int i = 0; i < chs.length(); i++) {
                try {
                    CChannel ch = new CChannel(chs.getJSONObject(i));
                    ret.add(ch);

                    SGHightlights.add(ch);
                } catch (JSONException e) {
                    CLog.e("", e);
                }
            }
        } catch (JSONException e) {
            CLog.e("Error while parsing response: " + resp.toString(), e);
        }

        return ret;
    }

    public CChannelContent getVideoList(String channelNo) {
        command = "GetVideoList";

        putParameter("channel_no", channelNo);
        JSONObject resp = post(CONTENT_SERVER_URL);

        List<CProgram> programs = new ArrayList<CProgram>();
        try {
            JSONArray videoArr = resp.getJSONArray("videos");
            for (int i = 0; i < videoArr.length(); i++) {
                try {
                    programs.add(new CProgram(videoArr.getJSONObject(i)));
                } catch (JSONException e) {
                    CLog.e("", e);
                }
            }
        } catch (JSONException e) {
            CLog.e("Error while parsing response: " + resp.toString(), e);
        }

        // Parsed in a separate try from "videos", so a missing or bad videos array still lets the
        // schedule through, and the reverse.
        List<CSchedule> schedules = new ArrayList<CSchedule>();
        try {
            JSONArray schArr = resp.getJSONArray("schedule");
            for (int i = 0; i < schArr.length(); i++) {
                try {
                    schedules.add(new CSchedule(schArr.getJSONObject(i)));
                } catch (JSONException e) {
                    CLog.e("", e);
                }
            }
        } catch (JSONException e) {
            CLog.e("Error while parsing response: " + resp.toString(), e);
        }

        return new CChannelContent(schedules, programs);
    }

    public HashMap<String, List<CChannel>> getCategoryList() {
        // The catch-all key is the localized "all" string, so it differs by locale.
        String all = ApplicationInstance.sContext.getString(R.string.all);

        HashMap<String, List<CChannel>> ret = new HashMap<String, List<CChannel>>();
        ret.put(all, new ArrayList<CChannel>());

        // Also refreshes the highlights as a side effect of getChannelList.
        List<CChannel> chs = getChannelList();
        for (CChannel ch : chs) {
            String c = ch.getCategory();
            if (!ret.containsKey(c)) {
                ret.put(c, new ArrayList<CChannel>());
            }

            // Channels A (news) and B (sports) give {all: [A, B], news: [A], sports: [B]}; a
            // channel whose category equals the "all" string lands in that list twice.
            ret.get(c).add(ch);
            ret.get(all).add(ch);
        }

        return ret;
    }
    
    public List<CProgram> getLastestVideoList() {
        command = "GetLatestVideoList";

        JSONObject resp = post(CONTENT_SERVER_URL);

        List<CProgram> videos = new ArrayList<CProgram>();

        try {
            JSONArray videoArr = resp.getJSONArray("videos");
            for (int i = 0; i < videoArr.length(); i++) {
                try {
                    videos.add(new CProgram(videoArr.getJSONObject(i)));
                } catch (JSONException e) {
                    CLog.e("", e);
                }
            }
        } catch (JSONException e) {
            CLog.e("Error while parsing response: " + resp.toString(), e);
        }

        return videos;
    }

    public List<CEvent> getEventList(String type) {
        command = "GetEventList";

        // Setup parameters
        putParameter("type", type);
        JSONObject resp = post(CONTENT_SERVER_URL);

        List<CEvent> events = new ArrayList<CEvent>();
        
        try {
            JSONArray eventArr = resp.getJSONArray("events");
            for (int i = 0; i < eventArr.length(); i++) {
                try {
                    events.add(new CEvent(eventArr.getJSONObject(i)));
                } catch (JSONException e) {
                    CLog.e("", e);
                }
            }
        } catch (JSONException e) {
            CLog.e("Error while parsing response: " + resp.toString(), e);
        }

        return events;
    }

    public List<CProgram> searchVideo(String queryTerm) {
        command = "SearchVideo";

        // Setup parameters
        putParameter("query", queryTerm);
        JSONObject resp = post(CONTENT_SERVER_URL);

        List<CProgram> videos = new ArrayList<CProgram>();
       
        try {
            JSONArray videoArr = resp.getJSONArray("videos");
            for (int i = 0; i < videoArr.length(); i++) {
                try {
                    videos.add(new CProgram(videoArr.getJSONObject(i)));
                } catch (JSONException e) {
                    CLog.e("", e);
                }
            }
        } catch (JSONException e) {
            CLog.e("Error while parsing response: " + resp.toString(), e);
        }

        return videos;
    }

    /**
     * Same parsing as getChannelList, but the highlights are left untouched.
     */
    public List<CChannel> getGoodieList() {
        command = "getGoodieList";

        JSONObject resp = post(CONTENT_SERVER_URL);

        List<CChannel> ret = new ArrayList<CChannel>();

        try {
            JSONArray chs = resp.getJSONArray("channels");
            for (int i = 0; i < chs.length(); i++) {
                try {
                    CChannel ch = new CChannel(chs.getJSONObject(i));
                    ret.add(ch);
                } catch (JSONException e) {
                    CLog.e("", e);
                }
            }
        } catch (JSONException e) {
            CLog.e("Error while parsing response: " + resp.toString(), e);
        }

        return ret;
    }

    public Pair<CEvent, List<CParticipant>> getEventInfo(String eventId) {
        command = "getEventInfo";

        // Setup parameters
        putParameter("event_id", eventId);
        JSONObject resp = post(CONTENT_SERVER_URL);

        // Assigned only inside the try; the catch returns, so ev is set by the final return.
        CEvent ev;
        List<CParticipant> pars = new ArrayList<CParticipant>();
       
        try {
            // A missing "event" object or "participants" array returns null, while a single
            // malformed participant is only skipped.
            ev = new CEvent(resp.getJSONObject("event"));

            JSONArray parArr = resp.getJSONArray("participants");
            for (int i = 0; i < parArr.length(); i++) {
                try {
                    pars.add(new CParticipant(parArr.getJSONObject(i)));
                } catch (JSONException e) {
                    CLog.e("", e);
                }
            }
        } catch (JSONException e) {
            CLog.e("Error while parsing response: " + resp.toString(), e);

            return null;
        }

        return Pair.create(ev, pars);
    }

    public void vote(String eventId, String participantId) {
        command = "Vote";

        // Setup parameters
        putParameter("user_id", Settings.Secure.getString(
                ApplicationInstance.sContext.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        putParameter("event_id", eventId);
        putParameter("participant_id", participantId);

        post(CONTENT_SERVER_URL);
    }

    public List<CAd> getAdList(String videoId) {
        command = "GetAdList";
        putParameter("video_id", videoId);

        // The only call that goes to the ad server.
        JSONObject resp = post(AD_SERVER_URL);

        List<CAd> ret = new ArrayList<CAd>();

        try {
            JSONArray ads = resp.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                try {
                    ret.add(new CAd(ads.getJSONObject(i)));
                } catch (JSONException e) {
                    CLog.e("", e);
                }
            }
        } catch (JSONException e) {
            CLog.e("Error while parsing response: " + resp.toString(), e);
        }

        return ret;
    }

    public String authPassCode(String passCode) {
        command = "authPassCode";

        putParameter("pass", passCode);
        JSONObject resp = post(CONTENT_SERVER_URL);
        
        String ret;

        // Returns "" on success, the server's message on failure, or a fixed text when "stat" or
        // "message" is absent; callers test for the empty string.
        try {
            if (resp.getString("stat").equals("ok")) {
                // Succeeded
                ret = "";
            } else {
                ret = resp.getString("message");
            }
        } catch (JSONException e) {
            CLog.e("Error while parsing response: " + resp.toString(), e);

            ret = "Error while parsing response";
        }

        return ret;
    }

    /**
     * Relies on the caller having set command and any extra parameters first; with a video id the
     * query reads videoId, clientId, authCode in that order.
     */
    private void sendUserLog(String passCode) {
        String deviceId = Settings.Secure.getString(
                ApplicationInstance.sContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        putParameter("clientId", deviceId);
        putParameter("authCode", passCode);

        get(CONTENT_SERVER_URL);

        // Ignore everything else
    }

    public void sendSessionStart(String passCode) {
        command = "sessionStart";

        sendUserLog(passCode);
    }

    public void sendSessionEnd(String passCode) {
        command = "sessionEnd";

        sendUserLog(passCode);
    }

    public void sendVideoStart(String passCode, String videoId) {
        command = "videoStart";

        // Added before sendUserLog so it joins the same GET query.
        putParameter("videoId", videoId);

        sendUserLog(passCode);
    }

    public void sendVideoEnd(String passCode, String videoId) {
        command = "videoEnd";

        putParameter("videoId", videoId);

        sendUserLog(passCode);
    }
}
