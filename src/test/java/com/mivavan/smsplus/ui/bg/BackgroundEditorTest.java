/*
 * Tests the per-conversation background chosen in BackgroundEditor, from the conversation screen
 * and back. openEditor taps the background option in ConvActivity and builds the editor from the
 * intent it starts. returnToConv feeds the editor's result back and reads the NumberOptions stored
 * for the number. Native graphics mode makes bitmaps hold real pixels, so stored and shown images
 * can be checked by colour. The Picasso singleton is cleared around each test. WallpaperServer
 * answers http requests for the wallpaper host in place of the network.
 */
package com.mivavan.smsplus.ui.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.soundcloud.android.crop.CropImageActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.Callable;

/** A conversation's background set in BackgroundEditor, from the conversation screen and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundEditorTest {
    /**
     * The one SMS from this number in setUp gives the conversation that every test opens.
     */
    private static final String NUMBER = "+15557654321";
    private Application app;
    private ConvActivity conv;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears any Picasso instance an earlier test left behind, so this test's image loading
        // uses a fresh one.
        setPicasso(null);
        DeviceProviders.register();
        DeviceProviders.addSms(NUMBER, "hello", System.currentTimeMillis(), 1);
        // Opens the conversation for group 1 with the thread found for the number, as the inbox
        // would.
        Intent open = new Intent(app, ConvActivity.class)
                .putExtra("mGroup", DbHelper.getInstance(app).getGroup(1))
                .putExtra("conv", SmsHelperFactory.get(app).queryThreadByNumber(NUMBER));
        conv = Robolectric.buildActivity(ConvActivity.class, open).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        setPicasso(null);
    }

    /** Picasso's instance and its threads belong to the test that made it. */
    static void setPicasso(Picasso picasso) throws Exception {
        // Writes the static field directly. Null lets the next Picasso.with build a default
        // instance.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, picasso);
    }

    static void waitUntil(Callable<Boolean> done) throws Exception {
        // Makes at most 500 rounds of idling and a 10 ms sleep, and then asserts once more, so a
        // timeout fails on the condition itself.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Taps the background row of the conversation's options and opens the editor it starts. */
    private BackgroundEditor openEditor() {
        // The options menu has to be opened first, or the background row is not there to click.
        conv.toogleMenu();
        conv.findViewById(R.id.background).performClick();
        Intent started = shadowOf(conv).getNextStartedActivity();
        assertEquals(BackgroundEditor.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BackgroundEditor.class, started).setup().get();
    }

    /** Hands the editor's result back to the conversation, which stores and shows it. */
    private NumberOptions returnToConv(BackgroundEditor editor) throws Exception {
        // The editor finishes asynchronously once it has saved, so its result is read only after
        // it is finishing.
        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // ShadowActivity finds the request code by matching the editor's starting intent, so the
        // conversation receives the result as if the editor had returned it.
        shadowOf(conv).receiveResult(editor.getIntent(), Activity.RESULT_OK,
                shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The stored options are read back from the database, not from the result intent.
        return DbHelper.getInstance(app).getNumberOptions(NUMBER);
    }

    private static int centre(Drawable d) {
        // The drawable must be a BitmapDrawable; the middle pixel stands for the whole image.
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void patternIsStoredAndShownBehindTheConversation() throws Exception {
        BackgroundEditor editor = openEditor();
        GridView grid = (GridView) editor.findViewById(R.id.grid_view);
        // Patterns fill in asynchronously; three entries are expected.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Position 1 is the second pattern, which is stored as type 1 and drawn behind the
        // conversation with the expected colour.
        grid.performItemClick(null, 1, 1);
        NumberOptions saved = returnToConv(editor);
        assertEquals(1, saved.backgroundType);
        ImageView behind = (ImageView) conv.findViewById(R.id.img_panning);
        assertEquals(0xffc8e6c9, centre(behind.getBackground()));

        // Removing it from the editor's menu leaves the conversation without a background.
        BackgroundEditor again = openEditor();
        shadowOf(again).clickMenuItem(R.id.remove);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Type -2 is what removal stores, and the conversation's background becomes a colour of 0.
        assertEquals(-2, returnToConv(again).backgroundType);
        assertEquals(0, ((ColorDrawable) behind.getBackground()).getColor());
    }

    @Test
    public void photoIsCroppedBlurredStoredAndShown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        BackgroundEditor editor = openEditor();
        ((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(2);
        editor.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // A photo, black on the left half and white on the right.
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        // Paint defaults to black, so columns 0 to 59 are black and 60 to 119 white.
        photo.eraseColor(Color.WHITE);
        new Canvas(photo).drawRect(0, 0, 60, 160, new Paint());
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked photo comes back as a file Uri, and the editor must start the crop screen for
        // exactly that Uri.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The crop screen is started for the picked photo and writes its cut-out to the output.
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the photo to the crop's output path itself, in place of the crop screen.
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        ((SeekBar) editor.findViewById(R.id.blur)).setProgress(12);
        editor.findViewById(R.id.done).performClick();
        NumberOptions saved = returnToConv(editor);
        assertEquals(-1, saved.backgroundType);
        // For a photo, backgroundUrl holds the path of the stored file.
        Bitmap stored = BitmapFactory.decodeFile(saved.backgroundUrl);
        // Column 2 lies far from the black-white edge, so it stays nearly black after blurring.
        assertTrue(Color.red(stored.getPixel(2, 80)) < 40);
        // Column 59 is the last black one, beside white, so the blur mixes it to a grey between 40
        // and 215.
        int edge = Color.red(stored.getPixel(59, 80));
        assertTrue("blurred edge " + edge, edge > 40 && edge < 215);

        ImageView behind = (ImageView) conv.findViewById(R.id.img_panning);
        waitUntil(() -> behind.getVisibility() == View.VISIBLE && behind.getDrawable() instanceof BitmapDrawable);
        // Opened again, the photo tab shows the stored photo.
        assertTrue(((ImageView) openEditor().findViewById(R.id.art)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void solidColourFromTheServerIsStoredAndDownloaded() throws Exception {
        // Installing twice in one JVM is harmless, since install returns at once or swallows the
        // Error.
        WallpaperServer.install();
        // Picasso would take OkHttp, which is on the class path and bypasses URL's handlers.
        setPicasso(new Picasso.Builder(app).downloader(new UrlConnectionDownloader(app)).build());
        BackgroundEditor editor = openEditor();
        GridView grid = (GridView) editor.findViewById(R.id.gvPictures);
        // The list comes from /sms_background, which has two entries.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Position 1 is the green entry, so its full-size "f" URL is what gets stored.
        grid.performItemClick(null, 1, 1);
        NumberOptions saved = returnToConv(editor);
        assertEquals(-1, saved.backgroundType);
        assertEquals("http://wallpapers.example/f/green.png", saved.backgroundUrl);
        // The chosen picture is fetched by a started DOWNLOAD_BACKGROUND service with the URL as
        // an extra.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("DOWNLOAD_BACKGROUND", download.getAction());
        assertEquals(saved.backgroundUrl, download.getStringExtra("EXTRA_URL"));
        ImageView behind = (ImageView) conv.findViewById(R.id.img_panning);
        waitUntil(() -> behind.getDrawable() instanceof BitmapDrawable);
        // The 8 by 8 image served for a path containing "green" is solid green, so its centre
        // pixel is Color.GREEN.
        assertEquals(Color.GREEN, centre(behind.getDrawable()));
    }

    /** Serves the wallpaper list and its pictures for http://wallpapers.example, as the server does. */
    static class WallpaperServer extends HttpURLConnection {
        /**
         * Set on the first install, so later calls return at once.
         */
        private static boolean sInstalled;

        static synchronized void install() {
            if (sInstalled) return;
            sInstalled = true;
            try {
                // Only http goes to this handler. Returning null for other protocols leaves them
                // with Java's default handlers.
                URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        // Every host but the wallpaper host fails as if offline, so no test
                        // reaches a real server.
                        if (!"wallpapers.example".equals(u.getHost())) throw new IOException("offline");
                        return new WallpaperServer(u);
                    }
                });
            } catch (Error alreadySet) {
                // An earlier sandbox of this JVM installed it.
            }
        }

        WallpaperServer(URL u) {
            super(u);
        }

        private byte[] body() {
            // The list path returns JSON entries with "t" and "f" image URLs and a "c" field.
            // Every other path returns a PNG.
            String path = url.getPath();
            if (path.equals("/sms_background")) {
                return ("{\"background\":["
                        + "{\"t\":\"http://wallpapers.example/t/red.png\",\"f\":\"http://wallpapers.example/f/red.png\",\"c\":\"1\"},"
                        + "{\"t\":\"http://wallpapers.example/t/green.png\",\"f\":\"http://wallpapers.example/f/green.png\",\"c\":\"0\"}]}").getBytes();
            }
            Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            // "/t/red.png" and "/f/red.png" give red. Every path without "red" gives green.
            b.eraseColor(path.contains("red") ? Color.RED : Color.GREEN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public int getResponseCode() {
            // Every request succeeds with 200, whatever the path.
            return HTTP_OK;
        }

        @Override
        public InputStream getInputStream() {
            // The body is rebuilt on each call, so every read gets the full content from the
            // start.
            return new ByteArrayInputStream(body());
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
