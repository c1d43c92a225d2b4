/*
 * Picks file locations in the app's external cache and files directories, and deletes files by
 * path or by file URI while ignoring any failure.
 */
package com.mivavan.smsplus.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class FileUtil {

    /**
     * Only names the file, after the current time in milliseconds; nothing is created on disk, and
     * two calls in the same millisecond get the same name.
     */
    public static File createTempFile(Context context) {
        File outputImageDir = context.getExternalCacheDir();
        return new File(outputImageDir, String.valueOf(System.currentTimeMillis()));
    }

    public static File createBackgroundPhotoFile(Context context, String contactId) {
        //Create the Output Dir.
        File outputImageDir = context.getExternalFilesDir("data");

        long longContactId = -1;
        // The int hash is widened to long, so Math.abs keeps even Integer.MIN_VALUE positive. A
        // null or empty id leaves -1, which becomes the name "1", and ids with equal hashes share
        // one file.
        if (!TextUtils.isEmpty(contactId)) longContactId = contactId.hashCode();

        File outputFile = new File(outputImageDir, String.valueOf(Math.abs(longContactId)));
        // Creates the data directory if needed, but not the file itself.
        outputImageDir.mkdirs();

        return outputFile;
    }

    /**
     * Delete a file
     *
     * @param imageUri
     */
    public static void deleteFile(Uri imageUri) {

        //delete temp file
        if (imageUri != null) {
            String path = imageUri.toString();
            if (path.startsWith("file://")) {
                deleteFile(path.replace("file://", ""));
            }
        }
    }

    /**
     * Delete a file
     *
     * @param path
     */
    public static void deleteFile(String path) {
        // Failures, including a null path, are swallowed and the result of delete() is ignored, so
        // the caller never learns whether the file was removed.
        try {
            File f = new File(path);
            f.delete();
        } catch (Throwable throwable) {
        }
    }
}
