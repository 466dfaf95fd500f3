/*
 * Stand-in for ksoap2 (not served): a SOAP 1.1 envelope. bodyOut is written as the request body;
 * bodyIn is the reply's body element as a SoapObject of its text children, or a SoapFault.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapSerializationEnvelope {
    public static final int VER11 = 110;
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * No method of this stub reads dotNet, while ksoap2 reads it when writing the body.
     */
    public boolean dotNet;
    public Object bodyOut;
    public Object bodyIn;

    /**
     * The version argument is ignored here, while ksoap2 keeps it and takes the envelope's
     * namespaces from it.
     */
    public SoapSerializationEnvelope(int version) {
    }

    /** The request as SOAP 1.1 XML. */
    public String write() {
        SoapObject body = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
                .append(ENV).append("\"><v:Body><n0:").append(body.name).append(" xmlns:n0=\"")
                .append(escape(body.namespace)).append("\">");
        for (PropertyInfo p : body.properties) {
            String tag = p.namespace == null ? p.name : "n0:" + p.name;
            xml.append('<').append(tag).append('>').append(escape(String.valueOf(p.value))).append("</").append(tag).append('>');
        }
        return xml.append("</n0:").append(body.name).append("></v:Body></v:Envelope>").toString();
    }

    /** Reads the reply: the first element of the Body becomes bodyIn. */
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
                parser.nextTag();
                String name = parser.getName();
                SoapObject element = new SoapObject(parser.getNamespace(), name);
                int depth = parser.getDepth();
                // Only text children become properties, so nextText throws on a child that holds
                // elements, while ksoap2 builds nested SoapObjects.
                while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                    if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                        PropertyInfo p = new PropertyInfo();
                        p.setName(parser.getName());
                        p.setValue(parser.nextText());
                        element.addProperty(p);
                    }
                }
                if ("Fault".equals(name)) {
                    bodyIn = new SoapFault(text(element, "faultcode"), text(element, "faultstring"));
                } else {
                    bodyIn = element;
                }
                return;
            }
        }
    }

    private static String text(SoapObject element, String name) {
        for (PropertyInfo p : element.properties) {
            if (name.equals(p.name)) return String.valueOf(p.value);
        }
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
