/*
 * Declares a private static four-element int array and no methods.
 */
package com.elneren.inspect.utils;

public class QrUtil {

    private static int[] result = new int[4];
}
