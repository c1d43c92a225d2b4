/*
 * Keeps the added messages in arrival order and shows one at a time on a single QuickReplyMess
 * card, which setPagerItem refills with the message, its index in the list and the expanded state.
 * onFinishInflate must run before setOnListenerCallback or addConv, because both use the card it
 * creates. Sending packs the text as a RemoteInput result in an Intent, so TaskService gets it in
 * the same form as a reply from a wearable, then clears the box and calls the callback's
 * backpress.
 */
package com.mivavan.smsplus.quickreply;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.model.MessQuick;
import com.mivavan.smsplus.receiver.TaskService;
import com.mivavan.smsplus.util.CONFIG;

import java.util.ArrayList;

/**
 * The quick reply overlay: one QuickReplyMess card per received message, paged with its previous
 * and next buttons, and once expanded a reply box whose text goes out through TaskService's reply
 * action.
 */
public class QuickReplyView extends LinearLayout implements View.OnClickListener {

    /**
     * This class only ever adds to the list, so the total shown on the card only grows.
     */
    private final ArrayList<MessQuick> messages = new ArrayList<>();
    private QuickReplyWrapper.CallBack callback;
    private QuickReplyMess card;
    private View content;
    private View replyBox;
    private EditText replyText;
    /**
     * Index in messages of the message on the card; onClick replies to this message.
     */
    private int position;
    private boolean expanded;

    public QuickReplyView(Context context) {
        super(context);
    }

    public QuickReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = findViewById(R.id.quickreply_content);
        replyBox = findViewById(R.id.quickreply_reply_box);
        replyText = (EditText) findViewById(R.id.quickreply_text);
        findViewById(R.id.quickreply_send).setOnClickListener(this);
        // Inflating with attachToRoot false gives the card layout parameters from the pager, and
        // it is then added by hand.
        card = (QuickReplyMess) LayoutInflater.from(getContext()).inflate(R.layout.quickreply_mess,
                (ViewGroup) findViewById(R.id.quickreply_pager), false);
        ((ViewGroup) findViewById(R.id.quickreply_pager)).addView(card);
    }

    public void setOnListenerCallback(QuickReplyWrapper.CallBack callback) {
        this.callback = callback;
        card.setOnListenerCallback(callback);
    }

    /**
     * The message is read by its id from the device provider, or from the MMS tables for an MMS;
     * the newest one is shown.
     */
    public void addConv(Conv conv, Group group, long idMess, boolean isMms) {
        // An MMS is never looked up in the provider. When the lookup is skipped or finds nothing,
        // a Mess is built from the conversation's body, number and thread id instead.
        Mess mess = isMms ? null : SmsHelperFactory.get(getContext()).querySmsById(idMess);
        if (mess == null) {
            mess = new Mess.Builder().setId(idMess).setMMS(isMms).setBody(conv.body)
                    .setNumber(conv.getNumber()).setThreadId(conv.threadId).build();
        }
        messages.add(new MessQuick(mess, conv, group));
        // Jumps to the newest message, so each arrival replaces whatever card was on screen.
        setPagerItem(messages.size() - 1);
        // Expands at most once; later messages keep the reply box open, because setPagerItem
        // passes the stored expanded state to the card.
        if (!expanded && CONFIG.getExpandQuickReply(getContext())) {
            setExplandView();
        }
    }

    public void setPagerItem(int what) {
        // Out-of-range indexes, such as -1 or messages.size(), are ignored and leave the card as
        // it is.
        if (what < 0 || what >= messages.size()) {
            return;
        }
        position = what;
        card.setDataMess(messages.get(what));
        card.setPositionInAll(what, messages.size());
        card.setExpandView(expanded);
    }

    public void setExplandView() {
        expanded = true;
        card.setExpandView(true);
        replyBox.setVisibility(View.VISIBLE);
        // Focus moves to the reply field so typing goes straight into it.
        replyText.requestFocus();
        if (callback != null) {
            callback.onExpanded();
        }
    }

    public View getViewUseAnimation() {
        return content;
    }

    @Override
    public void onClick(View v) {
        String text = replyText.getText().toString();
        // Nothing is sent when the text is blank or only whitespace, or when no message has been
        // added yet. When something is sent, it is the untrimmed text.
        if (TextUtils.isEmpty(text.trim()) || messages.isEmpty()) {
            return;
        }
        MessQuick shown = messages.get(position);
        Intent reply = new Intent(getContext(), TaskService.class);
        reply.setAction("com.rootuninstaller.sms_send_from_wear");
        reply.putExtra("mGroup", shown.g);
        reply.putExtra("conv", shown.conv);
        reply.putExtra("_id", 1001);
        Bundle results = new Bundle();
        // The result is stored under the same key as the RemoteInput built next, because results
        // are read back from the intent by that key.
        results.putCharSequence("extra_voice_reply", text);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_voice_reply").build()},
                reply, results);
        getContext().startService(reply);
        replyText.setText("");
        callback.backpress();
    }
}
