/* Stand-in for ksoap2 (not served): a SOAP 1.1 fault that a reply carried in place of its body. */
package org.ksoap2;

public class SoapFault extends java.io.IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
