/*
 * Helpers shared by the conversation tests. They register the fake device providers, seed SMS rows
 * and open ConvActivity with the intent extras the app uses. They also drain the main looper and
 * the TaskService queue, and read provider or DbHelper rows back as lists of strings. Several
 * helpers measure and lay out views at fixed sizes, so row and page views exist before tests look
 * for them.
 */
package com.mivavan.smsplus.ui.conv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.receiver.TaskService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

/** Seeds the device store and opens the conversation screen the way the app does. */
final class ConvTestSupport {

    static final String NUMBER = "5551234";
    /**
     * Base URI of the device SMS provider that smsBodies queries.
     */
    static final Uri SMS = Uri.parse("content://sms");

    private ConvTestSupport() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Providers, synchronous AsyncTasks, and this app as the default SMS app. */
    static void setUp() {
        DeviceProviders.register();
        // Runs each AsyncTask's work inline on the calling thread, so background loads have
        // finished by the time the next idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ctx().getPackageName());
    }

    /**
     * Returns whatever DeviceProviders.addSms returns; the tests here ignore it.
     */
    static long addSms(String number, String body, long date, int type) {
        return DeviceProviders.addSms(number, body, date, type);
    }

    /** Runs every TaskService start that is waiting, as its worker thread would. */
    static void runTaskService() throws Exception {
        // onHandleIntent is protected on IntentService, so it is reached by reflection and called
        // directly on a freshly set-up TaskService instead of on the service's own worker.
        java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent i;
        // Drains the queue of started services; starts for any other service are taken off the
        // queue and dropped.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (TaskService.class.getName().equals(i.getComponent().getClassName())) {
                handle.invoke(Robolectric.setupService(TaskService.class), i);
            }
        }
        idle();
    }

    /** A thread of the secret group (2), stored in its tables. */
    static Conv secretThread(String number) {
        // Returns the row read back with getThread rather than the built object, so callers get
        // what was actually stored, including its threadId.
        DbHelper db = DbHelper.getInstance(ctx());
        Conv secret = new Conv();
        secret.addItem(new ConvItem(number));
        secret.groupId = 2;
        secret.setDate(1000000000000L);
        db.insertOrUpdateSecretThread(secret);
        return db.getThread(number, 2L);
    }

    static Conv deviceThread(String number) {
        return SmsHelperFactory.get(ctx()).queryThreadByNumber(number);
    }

    static Group group(long id) {
        return DbHelper.getInstance(ctx()).getGroup(id);
    }

    /** As TaskService's notification starts it: extras "mGroup" and "conv". */
    static ActivityController<ConvActivity> open(Group group, Conv conv, Intent share) {
        Intent i = new Intent(ctx(), ConvActivity.class).putExtra("mGroup", group).putExtra("conv", conv);
        // The share intent, when given, is passed under _extra_share_intent.
        if (share != null) i.putExtra("_extra_share_intent", share);
        // setup() runs the activity through create, start and resume, and the idle() after it lets
        // queued work finish.
        ActivityController<ConvActivity> c = Robolectric.buildActivity(ConvActivity.class, i).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> column(Cursor c, String name) {
        List<String> out = new ArrayList<>();
        // A null cursor yields an empty list. The cursor is closed even when getColumnIndexOrThrow
        // throws for a missing column.
        try {
            while (c != null && c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(name)));
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    static List<String> smsBodies(String where) {
        // A null where returns every row, oldest first by date.
        return column(ctx().getContentResolver().query(SMS, null, where, null, "date ASC"), "body");
    }

    /** Measures and lays out the whole window, so pagers create their pages. */
    static void layout(android.app.Activity a) {
        View d = a.getWindow().getDecorView();
        // Fixed 1080x1920 EXACTLY specs act as a phone-size screen.
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
        idle();
    }

    /** Lays out and returns the rows a list shows now. */
    static List<View> rows(ListView list) {
        // The 4000-pixel height leaves room for every row of the short test threads, so
        // getChildCount covers all of them. Rows that don't fit get no child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
