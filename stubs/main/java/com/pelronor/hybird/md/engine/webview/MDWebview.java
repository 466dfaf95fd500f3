/* Stand-in for the hybrid app engine (not to be had): the page's web view, which receives each callback. */
package com.pelronor.hybird.md.engine.webview;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

public class MDWebview extends WebView {
    public MDWebview(Context context) {
        super(context);
    }

    /** Hands a module's answer to the page's script: MDBridge.onCallback(id, data, error). */
    public void callback(String callbackId, String data, String error) {
        evaluateJavascript("window.MDBridge && MDBridge.onCallback(" + quote(callbackId) + ","
                + quote(data) + "," + quote(error) + ")", null);
    }

    private static String quote(String text) {
        return text == null ? "null" : JSONObject.quote(text);
    }
}
