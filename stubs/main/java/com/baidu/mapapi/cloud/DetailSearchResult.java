/* Stand-in for the Baidu map SDK (not to be had): a detail search answer. */
package com.baidu.mapapi.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailSearchResult {
    public int status = -1;
    public String message;
    public CloudPoiInfo poiInfo;

    public void parseFromJSON(JSONObject json) throws JSONException {
        status = json.getInt("status");
        message = json.optString("message");
        JSONObject content = json.optJSONObject("content");
        if (content != null) poiInfo = CloudPoiInfo.fromJSON(content);
    }
}
