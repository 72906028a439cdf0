/*
 * Reads settings from the Flutter plugin's shared-preferences file, where stored keys carry the
 * "flutter." prefix. One method parses a JSON settings object and the other reads an index stored
 * as a long.
 */
package com.elneren.inspect.utils;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.elneren.inspect.entity.HighSettingEntity;

public class InspectSpUtil {
    private final static String spName = "FlutterSharedPreferences";
    private final static String highSetting = "flutter.highSetting";
    final static String style = "flutter.styleIndex";
    public static HighSettingEntity getHighSettingEntity(){
        String source = SPUtils.getInstance(spName).getString(highSetting);
        LogUtil.e("native sp:"+source);
        // Gson returns null for null input, so a missing key can yield a null entity.
        return new Gson().fromJson(source, HighSettingEntity.class);
    }

    public static int getStyleIndex(){
        // The index defaults to 1 when the key is absent.
        Long styleIndex = SPUtils.getInstance(spName).getLong(style,1);
       // The value is converted to int through its string form; parseInt throws if the long is
       // outside int range.
       return Integer.parseInt(""+styleIndex);
    }
}
