/*
 * Holds shared constants: the network broadcast action and extra key, the notification id, request
 * result codes and texts, Handler message codes for download and advice outcomes, and endpoint
 * paths built on one base path.
 */
package com.lanrolio.util;

public class Constant {
    /** 网络连接变化广播 */
    public static final String NET_CHECK_ACTION = "com.android.broadcast.NET_CHECK_ACTION";
    /** 没有网络 */
    public static final String EXTRA_NO_NET_CONNECTION = "EXTRA_NO_NET_CONNECTION";

    /**
     * One id is shared by every update notification, so each notify replaces the previous one and
     * cancel removes it.
     */
    public static final int notificationId = 10;

    /** 请求结果SUCCESS */
    public static final String SUCCESS = "SUCCESS";
    /** 请求结果FAILURE */
    public static final String FAIL = "FAILURE";

    /** 请求结果返回 */
    public static final int SUCCESS_CODE = 0;
    public static final String SUCCESS_TEXT = "请求成功！";
    /** 请求结果 */
    public static final int FAIL_CODE = 10000;
    public static final String FAIL_TEXT = "请求失败！";

    // ---- 下载 ----
    public static final int DOWNLOAD_COMPLETE = 100;
    /**
     * Message codes for the download outcome, handled by UpgradeService's handler.
     */
    public static final int DOWNLOAD_FAIL = -101;

    // ---- 添加用户建议 ---
    public static final int ADD_ADVICE_SUCCESS = 200;
    /**
     * Message codes sent by AddUserAdviceThread after the advice request succeeds or fails.
     */
    public static final int ADD_ADVICE_FAIL = -200;

    // ---- 请求路径 ---
    public static final String BASE_PATH = "https://www.foodshare.example/app";
    /** 获取升级信息 */
    public static final String LOAD_UPDATE_INFO = BASE_PATH + "/update/info/";
    /** 添加用户建议 */
    public static final String ADD_USER_ADVICE = BASE_PATH + "/add/advice";
    /** 获取app index */
    public static final String LOAD_APP_INDEX = BASE_PATH + "/index";
}
