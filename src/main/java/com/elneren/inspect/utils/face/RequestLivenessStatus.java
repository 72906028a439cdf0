/*
 * Holds a single liveness status, ANALYZING, valued 10, apart from codes 0 to 3.
 */
package com.elneren.inspect.utils.face;

public class RequestLivenessStatus {
    public static final int ANALYZING = 10;
}
