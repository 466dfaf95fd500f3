/*
 * Hands one listener to center.a, then passes each job's URL to one of center's methods and polls
 * until a listener callback sets the answered flag. The same token string goes to the CloudServer
 * and to HttpClient.signIn, and the sign-in is skipped when the token property is "none".
 * Try-with-resources closes the server after every job has run.
 */
package com.baidu.platform.comjni.map.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.HttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start of the cloud centre: cloud search, detail search and reverse geocoding of the URLs given
 * (-Dsearch=, -Ddetail=, -Drgc=; "{server}" stands for the cloud server stand-in on loopback),
 * each printing the listener's result and status. -Dtoken=none skips the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSearchExample {
    /**
     * The listener callbacks write this and the loop below polls it; volatile makes each write
     * visible to the test thread.
     */
    private volatile boolean answered;

    @Test
    public void run() throws Exception {
        try (CloudServer server = new CloudServer("token-1")) {
            if (!"none".equals(System.getProperty("token"))) HttpClient.signIn("token-1");
            a center = new a();
            center.a(new CloudListener() {
                @Override
                public void onGetSearchResult(CloudSearchResult r, int error) {
                    System.out.println("search status=" + error + " total=" + r.total + " places=" + r.poiList);
                    answered = true;
                }

                @Override
                public void onGetDetailSearchResult(DetailSearchResult r, int error) {
                    System.out.println("detail status=" + error + " place=" + r.poiInfo);
                    answered = true;
                }

                @Override
                public void onGetCloudRgcResult(CloudRgcResult r, int error) {
                    System.out.println("rgc status=" + error + " address=" + r.formattedAddress + " places=" + r.pois);
                    answered = true;
                }
            });
            // Each row pairs a job name, which is also the system property that can override the
            // URL, with a default URL containing {server}.
            String[][] jobs = {
                    {"search", "{server}/geosearch/v3/local?ak=demo&q=%E6%98%86%E6%98%8E"},
                    {"detail", "{server}/geosearch/v3/detail/1002?ak=demo"},
                    {"rgc", "{server}/cloudrgc/v1?ak=demo&location=25.03,102.70"}};
            for (String[] job : jobs) {
                String url = System.getProperty(job[0], job[1]).replace("{server}", server.base());
                // Reset for each job so that an earlier answer cannot end this job's wait.
                answered = false;
                // The job name picks one of center's three methods, and its boolean result decides
                // whether to wait at all.
                boolean sent = job[0].equals("search") ? center.a(url) : job[0].equals("detail") ? center.b(url) : center.c(url);
                System.out.println(job[0] + " " + url + " sent=" + sent);
                // At most 500 rounds of 20 ms, about 10 s; idling the main looper in each round
                // lets posted callbacks run.
                for (int i = 0; sent && !answered && i < 500; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
    }
}
