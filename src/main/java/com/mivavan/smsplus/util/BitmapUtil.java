package com.mivavan.smsplus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.model.Mess;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bitmap helpers for avatars and MMS images. The "safe" ones return null instead of throwing when
 * decoding fails or memory runs out.
 */
public class BitmapUtil {

    /**
     * Folder where saveBitmap keeps the images of MMS moved into the app's own store.
     */
    static File getImageDir() {
        return new File(Environment.getExternalStorageDirectory(), "SmsPlus/images");
    }

    public static Bitmap getSafeBitmap(Context context, InputStream in) {
        try {
            return BitmapFactory.decodeStream(in);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Drawable getSafeDrawable(Context context, int resId) {
        try {
            return ContextCompat.getDrawable(context, resId);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The square size of an avatar: HEAD_SIZE, or the head_size dimension before SmsApp has set it.
     */
    static int headSize(Context context, int size) {
        return size > 0 ? size : context.getResources().getDimensionPixelSize(R.dimen.head_size);
    }

    public static Bitmap createSafeBitmap(Context context, int size, Bitmap.Config config) {
        size = headSize(context, size);
        return createSafeBitmap(context, size, size, config);
    }

    public static Bitmap createSafeBitmap(Context context, int width, int height, Bitmap.Config config) {
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        try {
            return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), config);
        } catch (OutOfMemoryError e) {
            // Half the memory per pixel is tried once before giving up.
            try {
                return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e2) {
                return null;
            }
        }
    }

    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * A round avatar of the given colour, for a contact with no photo and no letter to show.
     */
    public static Bitmap getBitMapDefault(Context context, int color) {
        return getBitMapDefault(context, color, null, null);
    }

    /**
     * A round avatar of the given colour with the first letter of the name (or number) on it.
     */
    public static Bitmap getBitMapDefault(Context context, int color, String name, String number) {
        Bitmap bitmap = createSafeBitmap(context, SmsApp.HEAD_SIZE, null);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        float r = bitmap.getWidth() / 2f;
        canvas.drawCircle(r, r, r, paint);
        String letter = name == null && number == null ? null : NumberUtil.extractFirstChar(name, number);
        if (!TextUtils.isEmpty(letter)) {
            paint.setColor(0xffffffff);
            paint.setTextSize(r);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(letter, r, r - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return bitmap;
    }

    /**
     * A square of the given colour, the large icon of a notification.
     */
    public static Bitmap getBitMapDefaultNotificaton(Context context, int color) {
        Bitmap bitmap = createSafeBitmap(context, SmsApp.HEAD_SIZE, null);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The avatar of a conversation with several people: the first icons side by side (two) or
     * in quarters (three or more) on one HEAD_SIZE bitmap.
     */
    public static Bitmap mergeDrawables(Context context, Drawable[] drawables) {
        Bitmap bitmap = createSafeBitmap(context, SmsApp.HEAD_SIZE, null);
        Canvas canvas = new Canvas(bitmap);
        int size = bitmap.getWidth();
        int half = size / 2;
        int count = Math.min(drawables.length, 4);
        for (int i = 0; i < count; i++) {
            Drawable d = drawables[i];
            if (d == null) {
                continue;
            }
            if (count == 1) {
                d.setBounds(0, 0, size, size);
            } else if (count == 2) {
                d.setBounds(i * half, 0, i * half + half, size);
            } else {
                d.setBounds((i % 2) * half, (i / 2) * half, (i % 2) * half + half, (i / 2) * half + half);
            }
            d.draw(canvas);
        }
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : headSize(context, SmsApp.HEAD_SIZE);
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : w;
        Bitmap bitmap = createSafeBitmap(context, w, h, null);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The largest power of two that keeps both sides at least as large as requested.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeBitmapFromFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap decodeBitmapFromUri(Context context, String uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(Uri.parse(uri));
            return BitmapFactory.decodeStream(in);
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static Bitmap decodeSampledBitmap(FileDescriptor fd, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * Writes the bitmap as a JPEG file in the image folder and returns its path, or null when it
     * cannot be written.
     */
    public static String saveBitmap(Bitmap bitmap) {
        File dir = getImageDir();
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                file.delete();
                return null;
            }
            return file.getAbsolutePath();
        } catch (Throwable e) {
            Logging.e(e);
            return null;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Copies the MMS image out of the telephony provider into a file of the app, so the message
     * can live in the app's own database after the device row is deleted: attachmentData becomes
     * the file path and attachmentId -1 (no provider part any more).
     */
    public static Mess saveBitmapToDb(Context context, Mess mess) {
        Bitmap image = Util.getMmsImage(context, mess.attachmentId, mess.attachmentData, false);
        if (image != null) {
            String path = saveBitmap(image);
            if (path != null) {
                mess.attachmentData = path;
                mess.attachmentId = -1;
            }
        }
        return mess;
    }

    public static void deleteFile(String path) {
        FileUtil.deleteFile(path);
    }

    /**
     * The path of the first image in the image folder, or null when there is none.
     */
    public static String getFileFirst() {
        File[] files = getImageDir().listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        return files[0].getAbsolutePath();
    }
}
