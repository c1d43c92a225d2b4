/*
 * Developer screen whose buttons simulate messaging traffic. One starts the task service with a
 * fake incoming-message action and remembers the number in preferences. Another builds a fake MMS
 * from the first available file and stores it in the thread for that number. The other two run
 * work on a background task: a query of the conversations provider, and a bulk insert into the SMS
 * provider. The input fields are read on the main thread inside the click handlers.
 */
package com.mivavan.smsplus.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.db.TelephonyV8;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.receiver.TaskService;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.PrefUtils;

public class Debug extends BaseActivity {

    EditText mSendMessage, mSendNumber;

    /**
     * Inserts 100 rows into the system SMS provider using one ContentValues. For each i from 50 to
     * 99 it writes an inbox row, then a sent row, overwriting body and type in between. The
     * address is the prefix with i appended, so i=50 gives 01234567050. Date, read and status are
     * the same for every row.
     */
    final void insertData1() {
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("read", 1);
        values.put("status", -1);

        for (int i = 50; i < 100; i++) {
            values.put("address", "012345670" + i);
            values.put("body", "MESSAGE_TYPE_INBOX " + i);
            // inbox
            values.put("type", 1);

            getContentResolver().insert(Uri.parse("content://sms/"), values);
            values.put("body", "MESSAGE_TYPE_SENT " + i);
            // sent
            values.put("type", 2);
            getContentResolver().insert(Uri.parse("content://sms/"), values);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug);
        findAndSetActionBar();
        mSendMessage = (EditText) findViewById(R.id.input_message);
        mSendNumber = (EditText) findViewById(R.id.input_number);
        // Prefills the number field with the last number used for a fake incoming message.
        mSendNumber.setText(PrefUtils.getString(getApplicationContext(), "fake_number", ""));
        findViewById(R.id.btn_fake_incoming).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                String number = mSendNumber.getText().toString();
                String message = mSendMessage.getText().toString();

                // Both fields are required; otherwise the click does nothing and nothing is saved.
                if (TextUtils.isEmpty(number) || TextUtils.isEmpty(message)) {
                    return; // do nothing
                }

                PrefUtils.setString(getApplicationContext(), "fake_number", number);

                // The service gets the number and text as the _number and _text extras under the
                // fake incoming action.
                Intent intent = new Intent(getApplicationContext(), TaskService.class);
                intent.setAction("com.rootuninstaller.FAKE_INCOMING")
                        .putExtra("_number", number)
                        .putExtra("_text", message);
                startService(intent);
            }
        });

        findViewById(R.id.btn_send_mms).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                String number = mSendNumber.getText().toString();
                String message = mSendMessage.getText().toString();
                if (TextUtils.isEmpty(number)) {
                    // An empty number falls back to a fixed test number.
                    number = "0123456700";
                }
                Conv conv = SmsHelperFactory.get(Debug.this).queryThreadByNumber(number);
                // Stops when the number has no thread, because the message needs the thread and
                // group ids.
                if (conv == null) {
                    Logging.e("conv = null");
                    return;
                }
                Mess.Builder messBuild = new Mess.Builder();
                String filePath = BitmapUtil.getFileFirst();
                // Stops when no file is available for the attachment.
                if (TextUtils.isEmpty(filePath)) {
                    Logging.e("getFileFirst = null");
                    return;
                }
                Logging.e(filePath);
                // Built as an unread type 1 message with state 0, carrying the file path as
                // image/jpeg attachment data.
                Mess mes = messBuild.setAttachmentCt("image/jpeg")
                        .setAttachmentData(filePath).setThreadId(conv.id).setGroupId(conv.groupId)
                        .setBody("mms fake").setDate(System.currentTimeMillis())
                        .setState(0).setRead(0)
                        .setType(1).setNumber(number).build();

                Logging.e("send_mms", "fake mms sucess");
                SmsHelperFactory.get(Debug.this).insertOrUpdateMms(mes);
            }
        });

        findViewById(R.id.btn_query_threads).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Runs the provider query off the main thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        queryThreads();
                        return null;
                    }
                }.execute();
            }
        });

        findViewById(R.id.btn_query_conversations).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // This button runs insertData1 in the background, not a conversations query.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        insertData1();
                        return null;
                    }
                }.execute();
            }
        });
    }

    /**
     * Logs the conversations URI constant, then queries the simple conversations URI for all
     * columns and closes the cursor without reading it.
     */
    void queryThreads() {
        Logging.e("uri: %s", TelephonyV8.MmsSms.CONTENT_CONVERSATIONS_URI.toString());

        ContentResolver contentResolver = getContentResolver();
        Uri URI = Uri.parse("content://mms-sms/conversations?simple=true");
        String[] projection = new String[]{
                "_id",
                "snippet",
                "date",
                "recipient_ids",
                "read",
                "has_attachment"
        };
        Cursor check = contentResolver.query(
                URI, new String[]{"*"}, null, null, null);
        DbHelper.tryClose(check);
    }
}
