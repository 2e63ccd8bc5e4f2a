/*
 * Keeps per-video resume positions and a played-video history in a local SQLite database of two
 * tables keyed by video id. Each public method opens the database, runs one statement and releases
 * its reference, so calls need no particular order. Saves replace any row for the same id, so a
 * video has at most one resume point and one history entry.
 */
package com.weltaro.ott;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltaro.ott.data.CProgram;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CDataBaseHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;

	private static final String DB_NAME = "cproject.db";
	private static final String TABLE_VIDEO_RESUME = "video_resume";
	private static final String TABLE_VIDEO_HISTORY = "video_history";
    private static final String COL_VIDEO_ID = "video_id";
    private static final String COL_RESUME_POINT = "resume_point";
    private static final String COL_VIDEO_JSON = "json";
    private static final String COL_LAST_PLAYED = "last_played";

    /**
     * The primary key on video_id is what makes the CONFLICT_REPLACE inserts below overwrite a
     * video's row instead of adding another.
     */
    private static final String CREATE_TABLE_VIDEO_RESUME = String.format(
    		"CREATE TABLE %s(" +
    		"%s VARCHAR PRIMARY KEY, " +
    		"%s INT);",
    		TABLE_VIDEO_RESUME, COL_VIDEO_ID, COL_RESUME_POINT);

	private static final String CREATE_TABLE_VIDEO_HISTORY = String.format(
			"CREATE TABLE %s(" +
					"%s VARCHAR PRIMARY KEY, " +
                    "%s VARCHAR, " +
                    "%s INT);",
			TABLE_VIDEO_HISTORY, COL_VIDEO_ID, COL_VIDEO_JSON, COL_LAST_PLAYED);

    public CDataBaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_VIDEO_HISTORY);
		db.execSQL(CREATE_TABLE_VIDEO_RESUME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

    /**
     * Returns true only if a row for videoId existed and was deleted.
     */
    public boolean removeVideoResumePoint(String videoId) {
        SQLiteDatabase db = getWritableDatabase();
        int ret = db.delete(TABLE_VIDEO_RESUME, COL_VIDEO_ID + "=?", new String[] {videoId});
        db.releaseReference();
        return ret > 0;
    }

	public boolean setVideoResumePoint(String videoId, int position) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put(COL_VIDEO_ID, videoId);
		v.put(COL_RESUME_POINT, position);
		// insertWithOnConflict returns -1 on error, so any row id of 0 or more counts as saved.
		long ret = db.insertWithOnConflict(TABLE_VIDEO_RESUME, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		db.releaseReference();
		return ret >= 0;
	}

	public int getVideoResumePoint(String videoId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_VIDEO_RESUME, new String[]{COL_RESUME_POINT}, COL_VIDEO_ID + "=?", new String[]{videoId}, null, null, null);
        // 0 is returned when no row exists, which a caller cannot tell apart from a stored
        // position of 0.
        int ret = 0;
		if(c != null) {
            if(c.moveToFirst()) {
                ret = c.getInt(0);
            }
			c.close();
		}
		db.releaseReference();

		return ret;
	}

    public boolean pushVideoPlayed(CProgram video) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(COL_VIDEO_ID, video.getId());
        v.put(COL_VIDEO_JSON, video.toJSONString());
        // Replacing the row resets last_played to now, so replaying a video moves it to the newest
        // end of the history.
        v.put(COL_LAST_PLAYED, System.currentTimeMillis());
        long ret = db.insertWithOnConflict(TABLE_VIDEO_HISTORY, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        db.releaseReference();
        return ret >= 0;
    }

    public List<JSONObject> getLatestPlayedVideos() {
        ArrayList<JSONObject> ret = new ArrayList<JSONObject>();
        SQLiteDatabase db = getReadableDatabase();
        // Seven days in milliseconds is 604,800,000, which fits in an int, so the product does not
        // overflow before it is widened to long.
        long limit = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000);
        // Rows from the last seven days are sorted by last_played ascending, so the oldest entry
        // in the window comes first.
        Cursor c = db.query(TABLE_VIDEO_HISTORY, new String[]{COL_VIDEO_JSON},
                COL_LAST_PLAYED + ">=" + limit, null, null, null, COL_LAST_PLAYED);
        if(c != null) {
            while(c.moveToNext()) {
                try {
                    // A row whose JSON fails to parse is logged and skipped, so the list can be
                    // shorter than the number of matching rows.
                    ret.add(new JSONObject(c.getString(0)));
                } catch (JSONException e) {
                    CLog.e("Error while retrieving video history", e);
                }
            }
            c.close();
        }
        db.releaseReference();

        return ret;
    }
}
