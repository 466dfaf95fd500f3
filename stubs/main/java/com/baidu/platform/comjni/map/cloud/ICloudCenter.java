/* Stand-in for the Baidu map SDK (not to be had): the cloud centre that a implements. */
package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.cloud.CloudListener;

public interface ICloudCenter {
    void a(CloudListener listener);

    /** Cloud search of the caller's URL. */
    boolean a(String url);

    /** Detail search of the caller's URL. */
    boolean b(String url);

    /** Cloud reverse geocoding of the caller's URL. */
    boolean c(String url);
}
