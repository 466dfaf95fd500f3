/*
 * Plain holder for one payment plug-in version entry: a version code and name, an int force value,
 * a download URL and a description, all filled through setters.
 */
package com.pelronor.hybird.module.kmYHSIPay;

/**
 * update.xml中的支付插件版本信息
 */
public class UpdateVo {
    private int versionCode;
    private String versionName;
    private int force;
    private String url;
    private String description;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setForce(int force) {
        this.force = force;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
