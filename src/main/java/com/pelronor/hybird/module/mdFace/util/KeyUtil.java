/*
 * Holds the address of the online license authorization service as a string constant.
 */
package com.pelronor.hybird.module.mdFace.util;

public class KeyUtil {
    /** 联网授权地址 */
    public static final String CN_LICENSE_URL = "https://api-cn.faceplusplus.com/sdk/v3/auth";
}
