package com.bridabex.goservice.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Reads bundled assets and writes files that other apps can be given through the FileProvider.
 */
public class BundleHelper {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Returns the text of the named asset, or "" when it cannot be read.
     */
    public static String openResourceAsString(Context context, String assetName) {
        if (context == null || assetName == null) {
            return "";
        }
        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), UTF_8);
        } catch (IOException e) {
            ZYLog.log("Unable to read asset %s: %s", assetName, e.getMessage());
            return "";
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Writes the content to fileName in the app's external files directory (shared through the
     * FileProvider's external-files-path) and returns its absolute path, or null on failure.
     */
    public static String writeExternalFile(Context context, String content, String fileName) {
        if (context == null || fileName == null) {
            return null;
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            ZYLog.log("External files directory is not available");
            return null;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            ZYLog.log("Unable to create %s", dir.getAbsolutePath());
            return null;
        }
        File file = new File(dir, fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, false);
            out.write((content == null ? "" : content).getBytes(UTF_8));
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            ZYLog.log("Unable to write %s: %s", fileName, e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException ignored) { }
            }
        }
    }
}
