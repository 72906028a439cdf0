/*
 * Integer codes 0 to 3: searching, succeeded, failed and to-retry.
 */
package com.elneren.inspect.utils.face;

public class RequestFeatureStatus {

    public static final int SEARCHING = 0;
    public static final int SUCCEED = 1;
    public static final int FAILED = 2;
    public static final int TO_RETRY = 3;

}
