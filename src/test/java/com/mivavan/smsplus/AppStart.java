/*
 * Before capturing, the test waits for the launched list to fill. Each pass drains the main
 * looper, searches the window for the first shown ListView and stops once every row that has an
 * address view shows address text, or once ten seconds have passed. The drawn decor view is then
 * written as a PNG, and each list row is printed, with rows that lack an address view treated as
 * headers. The helpers walk the view tree depth first and return empty strings where a view or its
 * text is missing.
 */
package com.mivavan.smsplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.smsplus.device.DeviceProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: mvn -q test -Dtest=AppStart -Dstart.data=stubs/sample-device.txt
 * Registers the device stand-ins, fills them from the file, lets Robolectric create the manifest's
 * Application and launcher activity, saves the screen to target/app-start.png and prints the rows
 * the list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        // start.data may name another sample file; a relative path is resolved against the working
        // directory of the test run.
        String data = System.getProperty("start.data", "stubs/sample-device.txt");
        SampleDevice.fill(app, Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8));

        // The launcher comes from the manifest's launch intent, so the test follows whichever
        // activity is declared there; with none declared the intent is null and the next line
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        ListView list = null;
        // Polls for up to 10000 ms with a 50 ms sleep between passes, since the list may be filled
        // by later looper work; when the deadline passes, the screen is captured as it stands.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            list = findList(activity.getWindow().getDecorView());
            if (list != null && list.getChildCount() > 0 && rowsBound(list)) break;
        }
        // One more idle, so work posted during the last pass is done before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // start.out overrides the output path, and mkdirs creates the parent folder when it is
        // missing.
        File png = new File(System.getProperty("start.out", "target/app-start.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without an address view print the first non-empty text found inside them as a
            // header.
            if (row.findViewById(R.id.address) == null) {
                System.out.println("Header: " + firstText(row));
                continue;
            }
            System.out.println("Row: " + text(row, R.id.address) + " | " + text(row, R.id.body)
                    + " | " + text(row, R.id.date) + (isBold(row) ? " | unread" : ""));
        }
    }

    /**
     * Returns false while any row that has an address view shows an empty address, meaning the row
     * exists but its data is not yet bound; rows without an address view do not count.
     */
    private static boolean rowsBound(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.address) != null && text(list.getChildAt(i), R.id.address).isEmpty()) return false;
        }
        return true;
    }

    private static ListView findList(View view) {
        // isShown skips lists inside hidden pages or panels, so the first visible list in
        // depth-first order is returned.
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String firstText(View view) {
        // A TextView ends the search even when its text is empty; only inside a group is an empty
        // result passed over for the next child.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String found = firstText(group.getChildAt(i));
                if (!found.isEmpty()) return found;
            }
        }
        return "";
    }

    private static String text(View row, int id) {
        View v = row.findViewById(id);
        // A missing or non-text view yields an empty string, so the printed row keeps all its
        // columns.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private static boolean isBold(View row) {
        TextView body = (TextView) row.findViewById(R.id.body);
        // Unread rows are recognised by a bold body typeface, and masking getStyle matches BOLD
        // and BOLD_ITALIC alike.
        return body != null && body.getTypeface() != null && (body.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }
}
