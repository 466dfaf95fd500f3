/*
 * Checks the requests made through a and the results handed to a CloudListener, using a local
 * CloudServer that records the last query string and HttpClient.signIn to set the token. setUp
 * passes one listener whose three callbacks all store the result and error code in the shared
 * fields; awaitAnswer polls until status leaves its Integer.MIN_VALUE marker. The tests cover
 * search, detail and reverse-geocoding replies, request signing, a missing token and HTTP error
 * codes.
 */
package com.baidu.platform.comjni.map.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.platform.comjni.util.AppMD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudCenterTest {
    private CloudServer server;
    private final a center = new a();
    private Object result;
    /**
     * Integer.MIN_VALUE marks that no callback has run yet; the codes seen here (0, -4, 302, 404)
     * never equal it.
     */
    private int status = Integer.MIN_VALUE;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer("T1");
        HttpClient.signIn("T1");
        center.a(new CloudListener() {
            @Override
            public void onGetSearchResult(CloudSearchResult r, int error) {
                result = r;
                status = error;
            }

            @Override
            public void onGetDetailSearchResult(DetailSearchResult r, int error) {
                result = r;
                status = error;
            }

            @Override
            public void onGetCloudRgcResult(CloudRgcResult r, int error) {
                result = r;
                status = error;
            }
        });
    }

    @After
    public void tearDown() {
        // Each test gets its own server from setUp, so it is closed after every test.
        server.close();
    }

    private void awaitAnswer() throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, idling the main looper each round so
        // callbacks queued on it get to run.
        for (int i = 0; i < 250 && status == Integer.MIN_VALUE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cloudSearch() throws Exception {
        assertTrue(center.a(server.base() + "/geosearch/v3/local?ak=k1&q=%E6%98%86%E6%98%8E"));
        awaitAnswer();
        assertEquals(0, status);
        CloudSearchResult search = (CloudSearchResult) result;
        assertEquals(2, search.total);
        assertEquals("昆明火车站", search.poiList.get(0).title);
        // The latitude is a double, so it is compared within 1e-9 rather than exactly.
        assertEquals(25.018, search.poiList.get(0).latitude, 1e-9);
    }

    @Test
    public void detailSearch() throws Exception {
        assertTrue(center.b(server.base() + "/geosearch/v3/detail/1002?ak=k1"));
        awaitAnswer();
        assertEquals(0, status);
        assertEquals("翠湖公园", ((DetailSearchResult) result).poiInfo.title);
    }

    @Test
    public void reverseGeocodingSendsTheToken() throws Exception {
        assertTrue(center.c(server.base() + "/cloudrgc/v1?ak=k1&location=25.049,102.705"));
        awaitAnswer();
        assertEquals(0, status);
        assertEquals("云南省昆明市五华区翠湖南路67号", ((CloudRgcResult) result).formattedAddress);
        // The token sits between other parameters, with an & on both sides.
        assertTrue(server.lastQuery.contains("&token=T1&"));
    }

    @Test
    public void searchesAreSignedWithoutTheToken() throws Exception {
        center.b(server.base() + "/geosearch/v3/detail/1001?ak=k1");
        awaitAnswer();
        String query = server.lastQuery;
        assertFalse(query.contains("token="));
        int at = query.indexOf("&sign=");
        // Everything before "&sign=" is hashed with getSignMD5String and must equal the value
        // after it; 6 is the length of "&sign=".
        assertEquals(AppMD5.getSignMD5String(query.substring(0, at)), query.substring(at + 6));
    }

    @Test
    public void noTokenAndServerErrors() throws Exception {
        HttpClient.signIn(null);
        // Without a token the call returns false and the listener has already been given -4 and a
        // result with status -1, so no waiting is needed.
        assertFalse(center.a(server.base() + "/geosearch/v3/local?ak=k1"));
        assertEquals(-4, status);
        assertEquals(-1, ((CloudSearchResult) result).status);

        HttpClient.signIn("T1");
        // Reset before each wait, otherwise awaitAnswer would return at once with the previous
        // status.
        status = Integer.MIN_VALUE;
        center.a(server.base() + "/nothing?ak=k1");
        awaitAnswer();
        assertEquals(404, status);

        HttpClient.signIn("T2"); // a token the server did not issue
        status = Integer.MIN_VALUE;
        center.c(server.base() + "/cloudrgc/v1?ak=k1&location=25,102");
        awaitAnswer();
        // The server answers a token it did not issue with 302, and that code is what reaches the
        // listener.
        assertEquals(302, status);
    }
}
