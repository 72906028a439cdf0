/*
 * Prepares offline synthesis files on disk. The constructor accepts only the female voice, then
 * copies the text model and the female acoustic model from assets into a baiduTTS folder under the
 * app's files directory. It keeps both absolute paths for the getters.
 */
package com.elneren.inspect.utils;

import android.content.Context;
import android.content.res.AssetManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 离线合成资源：把 assets 中的文本模型和声学模型复制到应用目录，供离线引擎读取（仅非在线模式使用）。
 * 资源文件不在 assets 中时抛出 IOException。
 */
public class OfflineResource {

    public static final String VOICE_FEMALE = "F";

    private static final String SAMPLE_DIR = "baiduTTS";
    private static final String TEXT_MODEL = "bd_etts_text.dat";
    private static final String FEMALE_MODEL = "bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat";

    private String textFilename;

    private String modelFilename;

    public OfflineResource(Context context, String voiceType) throws IOException {
        // Any other voiceType, null included, throws before anything is copied.
        if (!VOICE_FEMALE.equals(voiceType)) {
            throw new IOException("没有发音人 " + voiceType + " 的离线声学模型");
        }
        AssetManager assets = context.getApplicationContext().getAssets();
        File dir = new File(context.getFilesDir(), SAMPLE_DIR);
        // The files are copied in this order, so if the second copy fails the text model already
        // copied stays on disk and the constructor still throws.
        textFilename = copyAsset(assets, dir, TEXT_MODEL);
        modelFilename = copyAsset(assets, dir, FEMALE_MODEL);
    }

    private static String copyAsset(AssetManager assets, File dir, String name) throws IOException {
        File file = new File(dir, name);
        // An existing file is reused as it is, without comparing it to the asset; on the first
        // copy FileUtils creates the missing folder.
        if (!file.exists()) {
            try (InputStream in = assets.open(name)) {
                FileUtils.copyInputStreamToFile(in, file);
            }
        }
        return file.getAbsolutePath();
    }

    public String getTextFilename() {
        return textFilename;
    }

    public String getModelFilename() {
        return modelFilename;
    }
}
