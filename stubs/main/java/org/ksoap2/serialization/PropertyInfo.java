/* Stand-in for ksoap2 (not served): one named, namespaced property of a SOAP object. */
package org.ksoap2.serialization;

public class PropertyInfo {
    String namespace;
    String name;
    Object value;

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
