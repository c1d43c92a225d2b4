package com.mivavan.smsplus.font;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Wrap a font typeface configuration
 *
 */
public class Font {
    /**
     * Font name, also used as the base name of the downloaded file
     */
    public String name = "";
    /**
     * Address the font file is downloaded from
     */
    public String url = "";
    /**
     * If this is a file font, once downloaded from {@link #url} its location is in {@link #cache}
     */
    public String cache = "";
    /**
     * 1 = system font, 2 = font file, 0 = no custom font
     */
    public int type = 0;

    public float fontScale = 1;

    /**
     * Local file in {@link Context#getExternalFilesDir(String)} where the font is stored
     *
     * @param context
     * @return
     */
    public File getFontFile(Context context) {
        File base = context.getExternalFilesDir(null);
        File file = new File(base, name + ".ttf");
        if (!isInside(base, file)) {
            throw new IllegalArgumentException("Invalid font name: " + name);
        }
        return file;
    }

    public void deleteFontFile(Context context) {
        try {
            getFontFile(context).delete();
        } catch (IllegalArgumentException e) {
            // no file of this font in the font folder
        }
    }

    private static boolean isInside(File base, File file) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
