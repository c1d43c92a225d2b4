/*
 * Robolectric tests of two ConvView list behaviours: tapping a failed message sends it again, and
 * deleting a secret picture message also deletes its file. Both open ConvActivity through
 * ConvTestSupport and act on the list directly.
 */
package com.mivavan.smsplus.ui.conv;

import static com.mivavan.smsplus.ui.conv.ConvTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.view.ConvView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Rules of the message list (view/ConvView) that the conversation jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConvViewRulesTest {

    @Before
    public void setUp() {
        ConvTestSupport.setUp();
    }

    @Test
    public void tappingAFailedMessageSendsItAgain() {
        // Type 5 marks a failed SMS; it is the only row, so it sits at position 0.
        addSms(NUMBER, "retry me", 1000000000000L, 5);
        ConvActivity a = open(group(1), deviceThread(NUMBER), null).get();
        ListView list = (ListView) a.findViewById(R.id.list_view);
        List<View> rows = rows(list);

        list.performItemClick(rows.get(0), 0, list.getItemIdAtPosition(0));
        idle();

        // The resend goes through SmsManager, and the provider row is expected to move to type 4,
        // outbox.
        assertEquals("retry me", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(Arrays.asList("retry me"), smsBodies("type = 4"));
    }

    @Test
    public void deletingASecretPictureMessageRemovesItsFile() throws Exception {
        DbHelper db = DbHelper.getInstance(ctx());
        Conv secret = secretThread(NUMBER);
        // The file's path becomes the message's attachment data, which ties the row to the file.
        File png = new File(ctx().getFilesDir(), "secret.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Mess mms = new Mess.Builder().setBody("picture").setDate(1000000000000L).setType(2)
                .setThreadId(secret.threadId).setNumber(NUMBER).setAttachmentCt("image/png")
                .setAttachmentID(7).setAttachmentData(png.getPath()).setGroupId(2).setMMS(true).build();
        // Stored only in DbHelper's secret tables for group 2, under the secret thread's id.
        db.insertSecretMess(mms);
        ConvActivity a = open(group(2), secret, null).get();
        ListView list = (ListView) a.findViewById(R.id.list_view);
        rows(list);

        // Checking the only row and choosing remove opens DeleteMessageConfirm, and the positive
        // button performs the delete.
        list.setItemChecked(0, true);
        ((ConvView) a.findViewById(R.id.actConvList)).onActionItemClicked(null, new RoboMenuItem(R.id.menu_remove));
        idle();
        DialogFragment confirm = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DeleteMessageConfirm");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Both the row and the file at its attachment path must be gone.
        assertTrue(column(db.getSecretMessCursor(secret.threadId, 2L), "_body").isEmpty());
        assertFalse(png.exists());
    }
}
