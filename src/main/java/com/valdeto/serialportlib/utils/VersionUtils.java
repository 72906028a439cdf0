/*
 * Returns the library's version name and code from fixed constants, not from the package manager.
 */
package com.valdeto.serialportlib.utils;

public class VersionUtils {
    private static final String TAG = "VersionUtils";
    private static final String VERSION_NAME = "1.4";
    private static final int VERSION_CODE = 4;


    /**
     * 获取应用的版本号
     */
    public static int getVersionCode() {
        return VERSION_CODE;
    }

    // 得到本地版本号
    public static String getLocalVersionName() {
        return VERSION_NAME;
    }


}
