/*
 * Acts as a one-time gate. The first successful getInstance confirms that the high settings hold a
 * non-blank sn and caches the instance; every later call returns that instance without checking
 * again.
 */
package com.elneren.inspect.utils;

import android.content.Context;

import com.elneren.inspect.entity.HighSettingEntity;

/**
 * 检查语音合成的鉴权信息是否已配置。
 * BaseActivity 的 appId/appKey/secretKey 写在代码里（initTtsInfo），序列号 sn 由 Dart 端随 INIT_TTS 传入，
 * 它来自高级设置（flutter.highSetting 的 baiduTtsSn）；这里检查的就是高级设置里有没有 sn。
 * 检查通过不等于授权通过：授权由合成引擎在 initTts 时向百度校验。
 */
public class Auth {

    private static volatile Auth instance;

    private Auth() {
    }

    public static Auth getInstance(Context context) throws AuthCheckException {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // instance, and the second check inside the lock stops two threads from both creating one.
        if (instance == null) {
            synchronized (Auth.class) {
                if (instance == null) {
                    HighSettingEntity setting = InspectSpUtil.getHighSettingEntity();
                    String sn = setting == null ? null : setting.getBaiduTtsSn();
                    // Whitespace counts as missing, so an sn of spaces also throws; the instance
                    // stays null and the next call checks again.
                    if (sn == null || sn.trim().isEmpty()) {
                        throw new AuthCheckException("语音合成序列号 sn 未配置（高级设置 baiduTtsSn）");
                    }
                    instance = new Auth();
                }
            }
        }
        return instance;
    }

    public static class AuthCheckException extends Exception {

        public AuthCheckException(String message) {
            super(message);
        }
    }
}
