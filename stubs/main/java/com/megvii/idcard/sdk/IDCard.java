/*
 * Stand-in for the Megvii ID card quality SDK (not to be had). Without a licence, which its
 * licence server stand-in never grants, init answers ERROR_NO_LICENSE and nothing is graded.
 */
package com.megvii.idcard.sdk;

import android.content.Context;

import java.io.Serializable;

public class IDCard {
    public static final int OK = 0;
    public static final int ERROR_NO_LICENSE = 2;
    private static final long API_NAME = 0x49444341L;

    /** The quality of one card frame, each score from 0 to 1. */
    public static class IDCardQuality implements Serializable {
        public float inBound;
        public float isIdcard;
        public float clear;
    }

    public static long getApiName() {
        return API_NAME;
    }

    public int init(Context context) {
        return ERROR_NO_LICENSE;
    }

    public IDCardQuality getQuality(byte[] nv21, int width, int height, boolean vertical) {
        throw new IllegalStateException("IDCard is not initialised: no licence");
    }
}
