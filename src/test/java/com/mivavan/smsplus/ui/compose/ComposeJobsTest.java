/*
 * Robolectric tests that drive the compose flow through the app's own screens: a ComposeActivity
 * opened for a group takes recipients, its continue button starts a ConvActivity, and sending
 * there is checked through SmsManager shadows, the sms provider and DeviceProviders. State shared
 * across tests is the static RecordingSmsManager.sentTo set and the device providers, so setUp
 * resets the recorder and re-registers providers before each test. AsyncTasks run inline and the
 * main looper is paused, so every click is followed by idle(), and helpers that wait on other
 * threads poll with short sleeps plus idles up to a fixed count. The location picker and
 * share-into-app paths are driven the same way, reading back started intents and result intents.
 */
package com.mivavan.smsplus.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.device.DeviceProviders;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.ui.IntentHandler;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.view.ComposeView;
import com.mivavan.smsplus.view.ContactsCompletionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** New message, sharing into the app and location, driven through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeJobsTest.RecordingSmsManager.class)
public class ComposeJobsTest {

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Comes before any activity is built, because later steps add contacts and read messages
        // through DeviceProviders.
        DeviceProviders.register();
        // Background work of AsyncTasks runs on the calling thread, so their results only need a
        // looper idle to show up.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app reports itself as the default SMS package.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ctx.getPackageName());
        // The recorder's set is static and outlives a test, so it is emptied here or recipients
        // from an earlier test would leak into the next assertion.
        RecordingSmsManager.sentTo.clear();
    }

    /**
     * With the paused looper, posted work such as click handlers and adapter updates stays queued
     * until this runs it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the window a fixed 1080x1920 size with exact specs so views have real bounds before
     * they are clicked or their adapters are counted.
     */
    private static void layout(Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
        idle();
    }

    /**
     * Group 1 goes in under "mGroup"; a share intent, when given, rides along as
     * "_extra_share_intent" the way IntentHandler would pass it; setup() takes the activity
     * through create, start and resume.
     */
    private ComposeActivity openCompose(Intent share) {
        Intent i = new Intent(ctx, ComposeActivity.class).putExtra("mGroup", DbHelper.getInstance(ctx).getGroup(1L));
        if (share != null) i.putExtra("_extra_share_intent", share);
        ComposeActivity a = Robolectric.buildActivity(ComposeActivity.class, i).setup().get();
        layout(a);
        return a;
    }

    /** Types into the recipient field, waits for the search to match it, then commits the best match. */
    private static void typeRecipient(ComposeActivity a, String text) throws InterruptedException {
        ContactsCompletionView field = (ContactsCompletionView) a.findViewById(R.id.searchView);
        field.append(text);
        // Polls up to 40 times at 25 ms, about one second, until the first suggestion matches; on
        // timeout it still commits whatever performCompletion picks, so a missing match shows up
        // later as a wrong recipient.
        for (int i = 0; i < 40 && !firstMatches(field, text); i++) {
            Thread.sleep(25);
            idle();
        }
        field.performCompletion();
        idle();
    }

    /**
     * An empty adapter never matches; otherwise only the first item is checked, by name or number,
     * so "Alice" matches "Alice Smith" and "5550199" matches a row whose number holds it.
     */
    private static boolean firstMatches(ContactsCompletionView field, String text) {
        if (field.getAdapter().getCount() == 0) return false;
        ConvItem first = (ConvItem) field.getAdapter().getItem(0);
        return first.name.contains(text) || first.number.contains(text);
    }

    /** Presses continue and opens the conversation screen it starts. */
    private ConvActivity continueToConv(ComposeActivity a) {
        a.findViewById(R.id.btn_continue).performClick();
        // Pops the intent continue started; the next assertion fails if it aimed at another
        // screen.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ConvActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch the started intent by itself, so the conversation screen is
        // built here from it.
        ConvActivity conv = Robolectric.buildActivity(ConvActivity.class, next).setup().get();
        layout(conv);
        return conv;
    }

    private static void send(ConvActivity a, String text) {
        ((EditText) a.findViewById(R.id.composeEditText)).setText(text);
        a.findViewById(R.id.btnSend).performClick();
        idle();
    }

    /**
     * Only rows whose body equals the text exactly are counted, and the set folds repeated
     * addresses into one.
     */
    private Set<String> addressesOfSms(String body) {
        Set<String> out = new HashSet<>();
        Cursor c = ctx.getContentResolver().query(Uri.parse("content://sms"), new String[]{"address"},
                "body = ?", new String[]{body}, null);
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    /**
     * A 40x30 PNG written to the cache dir; a repeated name overwrites the earlier file.
     */
    private Uri pictureFile(String name) throws Exception {
        File png = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(png);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and returns quietly on timeout, leaving
     * the caller's assertNotNull to fail.
     */
    private static void waitForMms() throws InterruptedException {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 100 && sms.getLastSentMultimediaMessageParams() == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void newMessageToTypedContactsFrequentContactAndNumberIsSentToEach() throws Exception {
        DeviceProviders.addContact("Alice Smith", "5550101");
        DeviceProviders.addContact("Bob Jones", "5550102");
        // Its id is kept so its contact counters can be raised below.
        long frequent = DeviceProviders.addContact("Fran Often", "5550103");
        ContentValues v = new ContentValues();
        v.put("times_contacted", 4);
        v.put("last_time_contacted", System.currentTimeMillis());
        // Four past contacts and a current last-contact time make this the one contact the
        // frequent grid should show.
        ctx.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, v, "_id = ?",
                new String[]{String.valueOf(frequent)});

        ComposeActivity a = openCompose(null);
        typeRecipient(a, "Alice");
        // The clear button shows once a recipient is committed.
        assertEquals(View.VISIBLE, a.findViewById(R.id.clear_search).getVisibility());
        typeRecipient(a, "Bob");
        GridView frequentList = (GridView) a.findViewById(R.id.grid_contact);
        // Laid out again so the grid has a size before its adapter is counted; one item means only
        // Fran qualifies.
        layout(a);
        assertEquals(1, frequentList.getAdapter().getCount());
        // Clicking position 0 with no view adds Fran as the third recipient.
        frequentList.performItemClick(null, 0, 0);
        // A raw number with no contact behind it is the fourth recipient.
        typeRecipient(a, "5550199");
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_continue).getVisibility());

        ConvActivity conv = continueToConv(a);
        send(conv, "see you all");
        // Several recipients: the app asks whether to send as SMS or as one MMS.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Set<String> expected = new HashSet<>();
        for (String n : new String[]{"5550101", "5550102", "5550103", "5550199"}) expected.add(n);
        // All four numbers, from typed contacts, the frequent pick and the raw number, must each
        // have received a text.
        assertEquals(expected, RecordingSmsManager.sentTo);
    }

    /** Robolectric keeps only the last text sent; this keeps every recipient. */
    @Implements(SmsManager.class)
    public static class RecordingSmsManager extends ShadowSmsManager {
        /**
         * Static because Robolectric creates the shadow instances, so the tests can reach it only
         * through the class.
         */
        static final Set<String> sentTo = new HashSet<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
            // Trimmed so a padded address still equals the plain number in the expected set; super
            // keeps Robolectric's own last-message record.
            sentTo.add(to.trim());
            super.sendTextMessage(to, sc, text, sent, delivered);
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
                ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
            // Texts split into parts go this way, so both send paths feed the same set.
            sentTo.add(to.trim());
            super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
        }
    }

    @Test
    public void pictureFromGalleryGoesOutAsMms() throws Exception {
        ComposeActivity a = openCompose(null);
        typeRecipient(a, "5550111");
        ConvActivity conv = continueToConv(a);
        // Granted before the photo is picked so reading the chosen picture is allowed.
        shadowOf(conv.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);

        // What the compose bar's photo action calls.
        conv.onPickPhoto((ComposeView) conv.findViewById(R.id.compose_view));
        // Pops the intent the photo action started for a result; it must be a GET_CONTENT pick.
        Intent pick = shadowOf(conv).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the pick back as if the user chose the PNG file.
        shadowOf(conv).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pictureFile("gallery.png")));
        idle();
        send(conv, "a photo");
        waitForMms();

        assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams());
        // the mms store holds it for its recipient, with the picture as a part
        assertEquals("5550111 | application/smil image/jpeg text/plain", DeviceProviders.newestMms());
    }

    @Test
    public void mapLinkIsBuiltFromTheLastKnownLocation() throws Exception {
        // A GPS fix at 10.5, 106.7 stamped with the current time becomes the last known location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(10.5);
        here.setLongitude(106.7);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ComposeActivity a = openCompose(null);
        typeRecipient(a, "5550122");
        ConvActivity conv = continueToConv(a);
        // The placeholder in the body is replaced by a map link built from that fix.
        send(conv, "I am at <MAP_URL>");
        idle();

        // Latitude comes first, then longitude, in the q= query, and exactly one address must hold
        // the expanded body.
        assertEquals(1, addressesOfSms("I am at http://maps.google.com/maps?q=10.5,106.7").size());
    }

    @Test
    public void locationPickerReturnsTheTappedPoint() throws InterruptedException {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(1.0);
        here.setLongitude(2.0);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The picker finds its map in the MapFragment with id map.
        LocationPicker picker = Robolectric.buildActivity(LocationPicker.class).setup().get();
        GoogleMap map = ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // The current fix is looked up on a worker thread, then pinned on the map.
        for (int i = 0; i < 100 && map.getMarkers().isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }

        // A tap on the map at 48.85, 2.35; one marker is expected afterwards.
        map.performMapClick(new LatLng(48.85, 2.35));
        assertEquals(1, map.getMarkers().size());
        // Tapping a named pin asks which parts to send: the name is ticked.
        picker.onMarkerClick(map.addMarker(new MarkerOptions().position(new LatLng(48.85, 2.35)).title("Paris")));
        // A progress dialog shows first; the loop waits, up to 100 times at 20 ms, for a non-null
        // dialog that is not one, and a timeout leaves ask null so the next line fails.
        android.app.AlertDialog ask = null;
        for (int i = 0; i < 100 && ask == null; i++) {
            Thread.sleep(20);
            idle();
            if (!(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog))
                ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        }
        // Item 0 is ticked and confirmed.
        ask.getListView().setItemChecked(0, true);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The picker must finish with RESULT_OK and hand back the tapped point and the marker
        // title as LATITUDE, LONGITUDE and ADDRESS, with coordinates matched to 1e-9.
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(48.85, result.getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals(2.35, result.getDoubleExtra("LONGITUDE", 0), 1e-9);
        assertEquals("Paris", result.getStringExtra("ADDRESS"));
    }

    /** IntentHandler's "new message" opens compose with the shared intent, and the thread gets it. */
    private ConvActivity shareIntoNewMessage(Intent share) throws Exception {
        // The share intent launches IntentHandler, and its new message button starts compose for a
        // result.
        IntentHandler handler = Robolectric.buildActivity(IntentHandler.class, share).setup().get();
        handler.findViewById(R.id.new_message).performClick();
        Intent compose = shadowOf(handler).getNextStartedActivityForResult().intent;
        // Compose is built straight from the intent IntentHandler started, so no mGroup extra is
        // added here as openCompose does.
        ComposeActivity a = Robolectric.buildActivity(ComposeActivity.class, compose).setup().get();
        layout(a);
        typeRecipient(a, "5550133");
        return continueToConv(a);
    }

    @Test
    public void sharedTextOpensANewMessageHoldingIt() throws Exception {
        // The standard text share, typed as text/plain.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        ConvActivity conv = shareIntoNewMessage(send);
        assertEquals("shared words", ((EditText) conv.findViewById(R.id.composeEditText)).getText().toString());

        // The app's own action string carries no type, only the text extra.
        Intent own = new Intent("ACTION_TEXT_SHARE").putExtra(Intent.EXTRA_TEXT, "from the app");
        conv = shareIntoNewMessage(own);
        assertEquals("from the app", ((EditText) conv.findViewById(R.id.composeEditText)).getText().toString());
    }

    @Test
    public void sharedImagesOpenANewMessageHoldingThem() throws Exception {
        // One picture shared through EXTRA_STREAM.
        Intent one = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, pictureFile("one.png"));
        ConvActivity conv = shareIntoNewMessage(one);
        send(conv, "one picture");
        waitForMms();
        assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams());

        // Cleared so the next wait stops on a new MMS instead of the first one.
        shadowOf(SmsManager.getDefault()).clearLastSentMultimediaMessageParams();
        ArrayList<Uri> many = new ArrayList<>();
        many.add(pictureFile("two.png"));
        many.add(pictureFile("three.png"));
        // Several pictures go through ACTION_SEND_MULTIPLE as a Uri list.
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, many);
        conv = shareIntoNewMessage(several);
        send(conv, "two pictures");
        waitForMms();
        assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams());
    }

    @Test
    public void numberIsAddedToTheSecretBoxFromTheComposer() throws Exception {
        DbHelper db = DbHelper.getInstance(ctx);
        // Group 2 is passed, not group 1 as openCompose does.
        Intent i = new Intent(ctx, ComposeActivity.class).putExtra("mGroup", db.getGroup(2L));
        ComposeActivity a = Robolectric.buildActivity(ComposeActivity.class, i).setup().get();
        layout(a);
        typeRecipient(a, "5550144");

        // Typing a number into this group's composer shows the add-number dialog, found under the
        // tag the composer registers it with.
        AddNumberToSecrectDialog dialog = (AddNumberToSecrectDialog) a.getSupportFragmentManager().findFragmentByTag("");
        assertNotNull(dialog);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // first use: the notice, then the "don't show again" confirmation
        for (int step = 0; step < 2; step++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }

        // The number must now be stored in group 2.
        assertTrue(db.checkNumber("5550144", 2L));
    }
}
