/*
 * Holds the intent extra keys, request parameter names, defaults and exit codes shared by the
 * biometrics module, plus getMsg, which turns an exit code into user-facing text.
 */
package com.pelronor.module.biometrics;

public class Constants {
    private Constants() {
    }

    /**
     * Only the listed codes have fixed text; any other code, including EXIT_CODE_FAIL, falls to
     * the default, e.g. getMsg(-1) gives the device-fault text followed by -1.
     */
    public static String getMsg(int exitCode) {
        String resultMsg;
        switch (exitCode) {
            case EXIT_CODE_CANCELED:
                resultMsg = "用户取消操作";
                break;
            case -21:
                resultMsg = "指静脉设备请求超时";
                break;
            case -6:
                resultMsg = "连接指静脉设备失败，或因为用户拒绝授权连接USB设备";
                break;
            case EXIT_CODE_SUCCESS:
                resultMsg = "操作成功";
                break;
            default:
                resultMsg = "指静脉设备故障：" + exitCode;
                break;
        }
        return resultMsg;
    }

    /*参数key*/
    public static final String KEY_TIMEOUT = "timeout";
    public static final String KEY_SECURITY_LEVEL = "securitylevel";
    public static final String KEY_TEMPLATES = "templates";
    public static final String KEY_CMN_KEY = "cmnKey";


    /*参数key*/
    public static final String PARAM_TIMEOUT = "timeout";
    public static final String PARAM_SECURITY_LEVEL = "securitylevel";
    public static final String PARAM_TEMPLATES = "templates";

    /*返回值key*/
    public static final String RESULT_IDENTIFY_RESULT = "identifyResult";
    public static final String RESULT_TEMPLATE = "template";
    public static final String RESULT_FINGER_STR = "fingerStr";
    public static final String RESULT_EXIT_CODE = "exitcode";


    /*默认值*/

    public static final String DEFAULT_TIMEOUT = "30000";
    public static final String DEFAULT_SECURITY_LEVEL = "middle";

    /*退出码*/
    public static final int EXIT_CODE_SUCCESS = 0;
    /**
     * The module substitutes EXIT_CODE_CANCELED when a screen returns no data, and uses
     * EXIT_CODE_FAIL when the exit-code extra is absent.
     */
    public static final int EXIT_CODE_CANCELED = -18;
    public static final int EXIT_CODE_FAIL = -1;
}
