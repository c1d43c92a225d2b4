package com.mivavan.smsplus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mivavan.smsplus.model.Mess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    @Test
    public void saveBitmapToDbCopiesTheMmsPartIntoAFile() {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context.getContentResolver()).registerInputStream(Uri.parse("content://mms/part/7"),
                new ByteArrayInputStream(png.toByteArray()));

        Mess mess = new Mess.Builder().setMMS(true).setAttachmentID(7).build();
        Mess saved = BitmapUtil.saveBitmapToDb(context, mess);

        assertEquals(-1, saved.attachmentId);
        assertNotNull(saved.attachmentData);
        assertTrue(new File(saved.attachmentData).length() > 0);
        assertEquals(saved.attachmentData, BitmapUtil.getFileFirst());
    }

    @Test
    public void saveBitmapToDbKeepsThePartWhenItCannotBeRead() {
        Context context = RuntimeEnvironment.getApplication();
        Mess mess = new Mess.Builder().setMMS(true).setAttachmentID(99).build();
        Mess saved = BitmapUtil.saveBitmapToDb(context, mess);
        assertEquals(99, saved.attachmentId);
    }
}
