/*
 * Carries a reply made of a list of DownloadResult items plus appcode and message strings.
 */
package com.pelronor.hybird.module.cyt.dto;

import java.util.LinkedList;
import java.util.List;

public class EsbResult {
    /**
     * Starts as an empty list, so getResult gives a usable list until setResult replaces it.
     */
    private List<DownloadResult> result = new LinkedList<>();
    private String appcode = null;
    private String message = null;

    public List<DownloadResult> getResult() {
        return result;
    }

    public void setResult(List<DownloadResult> result) {
        this.result = result;
    }

    public String getAppcode() {
        return appcode;
    }

    public void setAppcode(String appcode) {
        this.appcode = appcode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
