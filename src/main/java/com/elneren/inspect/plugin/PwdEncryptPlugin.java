/*
 * Hashes a password string for Dart: ENCRYPT replies with the MD5 digest of the argument's UTF-8
 * bytes written as lowercase hex, and other method names get notImplemented.
 */
package com.elneren.inspect.plugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PwdEncryptPlugin implements MethodChannel.MethodCallHandler {
    private static final String ENCRYPT = "ENCRYPT";

    private PwdEncryptPlugin() {
    }

    public static void registerWith(PluginRegistry registry) {
        PluginRegistry.Registrar registrar = registry.registrarFor(PwdEncryptPlugin.class.getCanonicalName());
        MethodChannel channel = new MethodChannel(registrar.messenger(), "com.elneren.inspect/pwd_encrypt_channel");
        channel.setMethodCallHandler(new PwdEncryptPlugin());
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case ENCRYPT:
                // The argument must be a String; a null one makes md5 throw a NullPointerException
                // instead of replying.
                result.success(md5((String) methodCall.arguments));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    // 32位小写MD5
    private static String md5(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF keeps negative bytes positive, so byte -1 becomes 255 and is
                // written as ff; the 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
