/*
 * Handles one-shot actions sent by notifications, shortcuts and wearables, then closes itself.
 * onCreate reads the intent action and passes it to handleAction, which picks one branch: forward
 * a message, place a call, mark conversations read, block a sender, open a conversation from a
 * shortcut, or start shortcut creation. After any non-empty action, even one that matches no
 * branch, all notifications are cancelled, the clear is recorded in CONFIG, and the activity
 * finishes. getConv is used only by the shortcut branch. It builds a Conv from the system thread
 * cursor when the group is not stored in the app's own database.
 */
package com.mivavan.smsplus.ui.conv;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.receiver.TaskService;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.ui.IntentHandler;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent or an empty action finishes at once, so notifications are left alone
        // and no clear is recorded.
        if (getIntent() == null || TextUtils.isEmpty(getIntent().getAction())) {
            finish();
        } else {
            String action = getIntent().getAction();
            if (TextUtils.isEmpty(action)) {
                finish();
                return;

            }
            handleAction(intent, action);
            // This runs after handleAction returns, so notifications are cleared for every handled
            // action, including unknown ones.
            Util.cancelAllNotifications(this);
            CONFIG.setLastClearNotification(this);
            finish();
        }
    }

    /**
     * Branches are tested in order. The mark-read and spam branches use contains, so any action
     * string that includes those names also matches. An action that matches nothing does nothing.
     */
    private void handleAction(Intent intent2, String action) {
        if (action.equals(TaskService.FORWARD_ACTION_MESS)) {
            // -1 is the default when the extra is absent, and it skips the lookup.
            long _id = intent2.getLongExtra("_id", -1);
            if (_id != -1) {
                Mess mess = SmsHelperFactory.get(getBaseContext()).querySmsById(_id);
                if (mess != null) {
                    Util.shareMess(mess.body, mess.attachmentData, getBaseContext());
                }
            }
        } else if (action.equals(TaskService.ACTION_CALL)) {
            String _num = intent2.getStringExtra("_number");
            if (!TextUtils.isEmpty(_num))
                Util.startCall(this, _num);

        } else if (action.equals("com.rootuninstaller.ACTION_MARK_IS_READ_MESS_ACTIVITY")
                || action.contains("com.rootuninstaller.ACTION_MARK_IS_READ_MESS_ACTIVITY_ON_WEAR")) {
            // Any Throwable from reading the extras or marking them read is discarded, so onCreate
            // still clears notifications and finishes.
            try {
                Group mGroup = intent2.getParcelableExtra("mGroup");
                long[] lists = intent2.getLongArrayExtra("convs_id");
                TaskService.markAsReadManys(this, lists, mGroup);
            } catch (Throwable e) {
            }

        } else if (action.contains(TaskService.ACTION_SPAM_MESS)) {
            String num = intent2.getStringExtra("_number");
            Conv conv = SmsHelperFactory.get(this).queryThreadByNumber(num);
            if (conv != null) {
                CONFIG.blockConv(this, conv, num);
                SmsApp.clearInfoMap(num);
                // The same conversation id is broadcast as updated for the groups with ids 1 and
                // 3.
                SmsApp.sendBroadcastUpdate(this, new Group.Builder().setId(1L).build(), conv.id);
                SmsApp.sendBroadcastUpdate(this, new Group.Builder().setId(3L).build(), conv.id);
                Toast.makeText(this, R.string.action_tip_block_success, Toast.LENGTH_SHORT).show();
            }
        } else if (action.equals("ACTION_START_SHORTCUT")) {
            DbHelper dbHelper = DbHelper.getInstance(this);
            //lay id group trong db truoc ve

            // _id no chinh la id thread ben smsmanger cung cap
            long groupId = intent2.getLongExtra("EXTRA_GROUP_ID", -1);
            long _id = intent2.getLongExtra("conv", -1);
            Group mGroup = dbHelper.getGroup(groupId);
            Conv thread;
            // A group saved to the app database reads the thread from DbHelper. Otherwise the
            // thread comes from the system thread cursor through getConv.
            if (mGroup.isSaveToDb()) {
                thread = dbHelper.getThread(_id);
            } else {
                thread = getConv(SmsHelperFactory.get(this).getThreadById(_id), this);
            }
            if (thread == null) {
                Toast.makeText(this, R.string.thread_not_found, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, ConvActivity.class);
                intent.putExtra("mGroup", mGroup);
                intent.putExtra("_id", -1);
                intent.putExtra("conv", thread);
                intent.setAction("ACTION_SECRECT");
                intent.putExtra("_extra_scheduler", false);
                // CLEAR_TASK together with NEW_TASK makes ConvActivity the root of a fresh task,
                // dropping whatever was stacked in that task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            Intent intent = new Intent(this, IntentHandler.class);
            intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Builds a Conv from the first row of the thread cursor. Column 0 is the id, 1 the body, 2 the
     * date and 3 space-separated address ids. A null or empty cursor yields null.
     */
    private Conv getConv(Cursor cursorThread, Context context) {
        Conv conv = new Conv();
        // A null cursor returns before the try block, so there is nothing to close.
        if (cursorThread == null) {
            return null;
        }
        try {
        if (cursorThread.moveToFirst()) {
            ArrayList<ConvItem> listNumbers = new ArrayList<>();
            HashMap<Long, String> numberMap = SmsHelperFactory.get(context).getNumberMap();
            // do/while(false) runs its body exactly once, so only the first row of the cursor is
            // read.
            do {
                conv.id = cursorThread.getLong(0);
                conv.threadId = conv.id;
                conv.body = cursorThread.getString(1);
                conv.setDate(cursorThread.getLong(2));
                // For example, "5 9" gives two ConvItems looked up by ids 5 and 9, and "5" gives
                // one. An id missing from numberMap yields an item with a null number. A
                // non-numeric id throws from parseLong, and the finally block still closes the
                // cursor.
                String[] addressIDs = cursorThread.getString(3).split(" ");
                if (addressIDs.length > 1) {
                    for (String addressID : addressIDs) {
                        listNumbers.add(new ConvItem(numberMap.get(Long.parseLong(addressID))));
                    }
                } else {
                    listNumbers.add(new ConvItem(numberMap.get(Long.parseLong(addressIDs[0]))));
                }
                conv.getListNumbers().addAll(listNumbers);
            } while (false);

            conv.loadContactInfo(context);

        } else {
            return null;
        }
        } finally {
            // This runs on both the found and not-found paths, so the cursor passed in is always
            // closed once the try block is entered.
            DbHelper.tryClose(cursorThread);
        }
        return conv;
    }
}
