/*
 * Reads a reply's success flag and failure detail: success only when "Result" equals "Success",
 * "Detail" is read only on failure, and a missing field marks it failed with a fixed message.
 */
package com.weltaro.ott.netapi;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseWrapper {

    protected boolean mSucceed;
    public String detail = "";

    protected ApiResponseWrapper() {
        mSucceed = false;
        detail = "No Data";
    }

    /**
     * Marks success without reading the parcel.
     */
    public ApiResponseWrapper(Parcel parcel) {
        mSucceed = true;
    }

    public ApiResponseWrapper(JSONObject response) {
        try {
            mSucceed = "Success".equals(response.getString("Result"));
            if (!mSucceed) {
                detail = response.getString("Detail");
            }
        } catch (JSONException e) {
            mSucceed = false;
            detail = "連線錯誤，請檢查您的網路連線！";
        }
    }
    public boolean isSucceed() {
        return mSucceed;
    }

}
