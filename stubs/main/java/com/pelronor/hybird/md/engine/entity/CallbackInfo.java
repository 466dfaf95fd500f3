/* Stand-in for the hybrid app engine (not to be had): one answer to the page, by callback id. */
package com.pelronor.hybird.md.engine.entity;

public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
