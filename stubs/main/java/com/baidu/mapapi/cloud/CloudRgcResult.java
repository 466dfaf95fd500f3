/* Stand-in for the Baidu map SDK (not to be had): a cloud reverse-geocoding answer. */
package com.baidu.mapapi.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CloudRgcResult {
    public int status = -1;
    public String message;
    public String formattedAddress;
    public List<CloudPoiInfo> pois = new ArrayList<>();

    public void parseFromJSON(JSONObject json) throws JSONException {
        status = json.getInt("status");
        message = json.optString("message");
        JSONObject result = json.optJSONObject("result");
        if (result == null) return;
        formattedAddress = result.optString("formatted_address");
        JSONArray list = result.optJSONArray("pois");
        for (int i = 0; list != null && i < list.length(); i++) {
            pois.add(CloudPoiInfo.fromJSON(list.getJSONObject(i)));
        }
    }
}
