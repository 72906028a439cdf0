/*
 * Reuses SplashActivity unchanged as a separate component that SplashActivity enables or disables.
 */
package com.elneren.inspect;

public class Splash2Activity extends SplashActivity {
}
