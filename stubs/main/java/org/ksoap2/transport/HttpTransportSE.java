/* Stand-in for ksoap2 (not served): SOAP 1.1 over HTTP POST. A 200 or 500 reply is parsed into the envelope. */
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(envelope.write().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // A status other than 200 or 500 raises a plain IOException here, while ksoap2 raises its
        // HttpResponseException, which carries the status code.
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
            throw new IOException("HTTP request failed, HTTP status: " + status);
        }
        try (InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, "UTF-8");
            envelope.parse(parser);
        } finally {
            connection.disconnect();
        }
    }
}
