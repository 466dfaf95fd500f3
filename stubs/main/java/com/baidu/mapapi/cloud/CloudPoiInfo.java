/* Stand-in for the Baidu map SDK (not to be had): one place of a cloud result. */
package com.baidu.mapapi.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudPoiInfo {
    public String uid;
    public String title;
    public String address;
    public double longitude;
    public double latitude;

    static CloudPoiInfo fromJSON(JSONObject json) {
        CloudPoiInfo poi = new CloudPoiInfo();
        poi.uid = json.optString("uid");
        poi.title = json.optString("title");
        poi.address = json.optString("address");
        JSONArray location = json.optJSONArray("location");
        if (location != null && location.length() == 2) {
            poi.longitude = location.optDouble(0);
            poi.latitude = location.optDouble(1);
        }
        return poi;
    }

    @Override
    public String toString() {
        return title + " (" + uid + ") " + address + " @" + latitude + "," + longitude;
    }
}
