/*
 * Enumerates the two liveness types, RGB and IR.
 */
package com.elneren.inspect.utils.face;

public enum LivenessType {
    RGB,
    IR
}
