/*
 * Formats coordinates to six decimals and supplies a device id. The id is kept in a text file on
 * external storage, so the same value comes back across runs. When writing that file fails, the id
 * is kept in a static field and reused for the rest of the process.
 */
package com.elneren.inspect.utils;

import android.os.Environment;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.UUID;

public class NumberUtil {

    public static String formatLatLon(double num) {
        // Always six decimal places, e.g. 1.5 becomes "1.500000". The separator follows the
        // default locale.
        DecimalFormat df = new DecimalFormat("0.000000");
        return df.format(num);
    }


    // 写不进外部存储时生成的编号：本次运行内仍返回同一个
    private static String unsavedId;

    // Returns a random id persisted in external storage, creating it on first use
    public static String getRandomIMei() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filePath = path + "/Android/inspect_imei.txt";
        File file = new File(filePath);
        String uuid;
        if (!file.exists()) {
            // Reusing unsavedId keeps repeated failed writes returning one id rather than a new
            // one each call.
            uuid = unsavedId != null ? unsavedId : getRandomUUID();
            try {
                file.createNewFile();
                FileIOUtils.writeFileFromString(file, uuid);
            } catch (IOException e) {
                e.printStackTrace();
                unsavedId = uuid;
            }
        } else {
            // Whatever the file holds is returned as-is.
            uuid = FileIOUtils.readFile2String(file);
        }
        return uuid;
    }

    public static String getRandomUUID() {
        String str = UUID.randomUUID().toString();
        String uuidStr = str.replace("-", "");
        // Keeps the first 15 of the 32 hex digits left after removing dashes.
        return uuidStr.substring(0, 15);
    }
}
