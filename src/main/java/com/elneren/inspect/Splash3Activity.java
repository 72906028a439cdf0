/*
 * Reuses SplashActivity unchanged as a third component that SplashActivity enables or disables.
 */
package com.elneren.inspect;

public class Splash3Activity extends SplashActivity {
}
