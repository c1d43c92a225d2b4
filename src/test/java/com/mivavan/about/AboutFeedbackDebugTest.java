/*
 * Drives the about, feedback and debug screens under Robolectric and checks which intent each
 * button starts. setUp registers the content providers and drops the app database before each
 * test. click() performs a click, drains the main looper and pops the next started activity from
 * the application's shadow, unwrapping a chooser and reducing a send to its text so that one
 * string can be compared. The debug test goes further: it takes the service intent the button
 * queues, runs the service's handler on it directly, then queries the sms provider for the row it
 * should have written.
 */
package com.mivavan.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.receiver.TaskService;
import com.mivavan.smsplus.ui.Debug;
import com.mivavan.smsplus.ui.Feedback;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackDebugTest {

    /**
     * The shadow of this application records the activities and services the screens start, and
     * the assertions read them back in that order.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before any screen opens, so the sms, mms and contacts authorities resolve to
        // the test providers and no database from an earlier test is reused.
        DeviceProviders.register();
    }

    private static void idle() {
        // Runs the queued main-looper tasks; clicks that post their work, such as starting an
        // intent or showing a dialog, take effect only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view and returns the data (or, for a send, the text) of the intent it starts. */
    private String click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so each call sees the next one; if
        // the click started nothing it returns null and the next line throws.
        Intent i = shadowOf(app).getNextStartedActivity();
        // A chooser carries the real intent in EXTRA_INTENT, so share buttons are compared by what
        // they would send rather than by the chooser itself.
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send: prefix keeps a shared text apart from a data URI, so a share of a store link
        // yields send: followed by text that contains the link.
        return Intent.ACTION_SEND.equals(i.getAction()) ? "send:" + i.getStringExtra(Intent.EXTRA_TEXT) : i.getDataString();
    }

    @Test
    public void aboutPagesAndButtons() {
        // setup() takes the activity through create, start and resume, so the pager and its
        // fragments exist before the idle.
        About about = Robolectric.buildActivity(About.class).setup().get();
        idle();
        ViewPager pager = (ViewPager) about.findViewById(R.id.pager);
        assertEquals("About us", pager.getAdapter().getPageTitle(0));
        assertEquals("Our apps", pager.getAdapter().getPageTitle(1));
        // Fragment 0 of the support manager is taken as the About us page, which holds only while
        // the pager adds its pages in order.
        View aboutUs = about.getSupportFragmentManager().getFragments().get(0).getView();

        assertEquals(about.getString(R.string.website_url), click(aboutUs, R.id.action_website));
        assertTrue(click(aboutUs, R.id.action_share).contains("market://details?id=com.mivavan.smsplus"));
        assertEquals(about.getString(R.string.facebook_url), click(aboutUs, R.id.btn_social_facebook));
        assertEquals(about.getString(R.string.twitter_url), click(aboutUs, R.id.btn_social_twitter));
        assertEquals(about.getString(R.string.googleplus_url), click(aboutUs, R.id.btn_social_gplus));

        // rate asks first: rate in the store, or report through support
        aboutUs.findViewById(R.id.action_rate).performClick();
        // The rate click shows a dialog instead of starting an intent, so the latest dialog is
        // fetched and one of its buttons is clicked.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.mivavan.smsplus", shadowOf(app).getNextStartedActivity().getDataString());
        // Clicked a second time because the first dialog's button closed it; the neutral button's
        // URL is checked only by its prefix.
        aboutUs.findViewById(R.id.action_rate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith(about.getString(R.string.support_url)));

        pager.setCurrentItem(1);
        idle();
        // Moving the pager must also move the circle indicator to page 1.
        assertEquals(1, ((CirclePageIndicator) about.findViewById(R.id.page_indicator)).getCurrentPage());
        ListView apps = (ListView) about.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.lv_ourapps);
        // Position 0 of the apps list must open a store details link for another package, checked
        // by prefix.
        apps.performItemClick(null, 0, 0);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://details?id=com.mivavan.diary"));

        // A local page's dialog, rotated, shows the same page again.
        ActivityController<About> shown = Robolectric.buildActivity(About.class).setup();
        com.mivavan.about.frament.FragmentAboutUs.show(shown.get(), "file:///android_asset/notes.html");
        idle();
        // recreate() destroys and rebuilds the activity as a configuration change would; the
        // dialog found afterwards must load the same asset URL, so the URL has to be kept across
        // the rebuild.
        shown.recreate();
        idle();
        android.webkit.WebView page = (android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/notes.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void feedbackButtons() {
        Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
        View root = feedback.getWindow().getDecorView();
        // The report button hides the feedback panel and shows the report panel, whose contact
        // buttons are clicked next.
        root.findViewById(R.id.button_report).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.feedback).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.report).getVisibility());
        assertEquals(feedback.getString(com.mivavan.smsplus.R.string.antteksupport_url), click(root, R.id.btn_contact1));
        // Opening the support link also finishes the activity; the remaining buttons are still
        // clicked on the same view tree.
        assertTrue(feedback.isFinishing());
        assertEquals(feedback.getString(R.string.url_facebook_group), click(root, R.id.btn_contact3));
        // Only the send: prefix is checked, because the invite shares free text instead of opening
        // a URI.
        assertTrue(click(root, R.id.btn_invite).startsWith("send:"));
        assertEquals("market://details?id=com.mivavan.smsplus", click(root, R.id.btn_yes_to_rate));
    }

    @Test
    public void debugFakesAnIncomingMessage() throws Exception {
        // started by its manifest entry, as are the other screens of this area
        for (Class<?> c : new Class<?>[]{Debug.class, About.class, Feedback.class,
                com.mivavan.smsplus.font.FontPicker.class, com.mivavan.smsplus.ui.settings.WrapperActivity.class}) {
            // getActivityInfo throws NameNotFoundException for a class with no manifest entry, so
            // this loop fails the test for any screen that is not declared.
            app.getPackageManager().getActivityInfo(new ComponentName(app, c), 0);
        }
        Debug debug = Robolectric.buildActivity(Debug.class).setup().get();
        ((EditText) debug.findViewById(R.id.input_number)).setText("+15550001111");
        ((EditText) debug.findViewById(R.id.input_message)).setText("fake hello");
        debug.findViewById(R.id.btn_fake_incoming).performClick();
        // The button starts a service, not an activity, so its intent comes from the
        // started-service queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.rootuninstaller.FAKE_INCOMING", started.getAction());
        // onHandleIntent is not public, so it is called by reflection on a service built by
        // Robolectric; the work then runs on the test thread before the query.
        Method handle = TaskService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.setupService(TaskService.class), started);
        idle();
        // The fake incoming message must end up as exactly one row in the sms provider that
        // matches both the number and the body typed above.
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null,
                "address = ? AND body = ?", new String[]{"+15550001111", "fake hello"}, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
