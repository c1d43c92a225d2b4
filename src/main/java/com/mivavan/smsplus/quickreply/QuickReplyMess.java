/*
 * A LinearLayout page that shows one conversation inside the floating quick-reply window: an
 * avatar, the sender label, a relative time, a linkified body and, for MMS, an image decoded off
 * the UI thread. onFinishInflate finds the child views and wires the clicks, and setDataMess fills
 * them from a MessQuick. The previous, next and body clicks go to a QuickReplyWrapper.CallBack,
 * which must be set through setOnListenerCallback before any click. The first body click asks the
 * host to expand the page, and a click while expanded opens ConvActivity for the conversation.
 */
package com.mivavan.smsplus.quickreply;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Group.Builder;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.model.MessQuick;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.util.LinkMovementMethodCustom;
import com.mivavan.smsplus.util.LinkMovementMethodCustom.onClickItem;
import com.mivavan.smsplus.util.Logging;

import java.io.IOException;
import java.io.InputStream;

public class QuickReplyMess extends LinearLayout implements View.OnClickListener {
    private ImageView avatar;
    private TextView name;
    private TextView time;
    private TextView body;
    ImageView attachment;
    private Conv conv = null;
    private Group group;
    private Mess mess;
    Context context;
    private SmsHelper mSms;
    private DbHelper mDb;
    private boolean canReply = true;

    private QuickReplyWrapper.CallBack callback;
    /**
     * False until the first body click or setExpandView(true); it decides whether a body click
     * expands the page or opens the conversation.
     */
    private boolean expandView = false;
    private View pre;
    private View next;
    /**
     * Index of this page among all pages. onClick turns it into the neighbour index for the
     * previous and next buttons.
     */
    private int position;


    /**
     * Default cap on body lines while expanded; onFinishInflate replaces it with the
     * max_quickreply_line resource.
     */
    private int lineMax = 6;

    public QuickReplyMess(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);

    }

    public QuickReplyMess(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

    }

    public QuickReplyMess(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public QuickReplyMess(Context context) {
        super(context);
        init(context);

    }

    /**
     * A mask of 0 returns false and leaves the text alone. Spannable text gets its links in place.
     * Other text is copied into a SpannableString and set back only when Linkify found at least
     * one link, so text without links is never replaced.
     */
    public static final boolean addLinks(TextView text, int mask) {
        if (mask == 0) {
            return false;
        }

        CharSequence t = text.getText();
        if (t instanceof Spannable) {
            return Linkify.addLinks((Spannable) t, mask);
        } else {
            SpannableString s = SpannableString.valueOf(t);
            if (Linkify.addLinks(s, mask)) {
                text.setText(s);
                return true;
            }
        }

        return false;
    }

    /**
     * The keyboard is hidden before the callback closes the window, so the input method is not
     * left open over the screen behind; callback must already be set.
     */
    final void dismiss() {
        hideKeyboard();
        callback.backpress();
    }

    /**
     * Does nothing until the page is expanded. A body that reaches lineMax lines scrolls inside
     * the view, and a shorter one gets the link movement method whose item click dismisses the
     * window. For example, with lineMax 6, an 8-line body scrolls and a 3-line body stays
     * linkified. Before the TextView is laid out, getLineCount returns 0, which takes the link
     * branch.
     */
    private void expandView() {
        if(expandView){
            body.setMaxLines(lineMax);
            int lineCount = body.getLineCount();
            Logging.e(  "expand line max %s,%s ", lineCount,lineMax);
            if(lineCount>=lineMax){
                body.setEnabled(true);
                body.setMovementMethod(new ScrollingMovementMethod());
                body.setVerticalScrollBarEnabled(true);
                body.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
                body.setClickable(true);
            }else{
                body.setMovementMethod(LinkMovementMethodCustom.getInstance(new onClickItem() {
                    @Override
                    public void onClick() {
                        dismiss();
                    }
                }));
            }
        }

    }

    /**
     * Opens the MMS part with this id through the content resolver and decodes it. It returns null
     * when the stream cannot be opened or decoding fails, because the IOException is ignored. The
     * stream is closed in finally on every path. loadImageMMs calls it on a worker thread.
     */
    final Bitmap getMmsImage(long _id) {
        Uri partURI = Uri.parse("content://mms/part/" + _id);
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = context.getContentResolver().openInputStream(partURI);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void init(Context context) {
        this.context = context;
        mSms = SmsHelperFactory.get(context);
        mDb = DbHelper.getInstance(context);
    }

    /**
     * A missing group falls back to a type-0 group so the icon lookup has a type. conv must be
     * non-null, because every line below reads it.
     */
    private void initdata() {
        if (group == null)
            group = new Builder().setType(0).build();
        avatar.setImageDrawable(conv.getIcon(context, group.type));
        String fromString = conv.getDisplayLabel(context);
        if (!TextUtils.isEmpty(""))
            fromString += "\n";
        name.setText(fromString);
        time.setText(DateUtils.getRelativeTimeSpanString(context,
                conv.getDate()));
        // The message's own body is preferred, and the conversation's body is the fallback when
        // there is no message or its body is empty. Links are added afterwards because addLinks
        // works on whatever text is current.
        if (mess != null && !TextUtils.isEmpty(mess.body)) {
            body.setText(mess.body);
        } else {
            body.setText(conv.body);
        }
        addLinks(body, Linkify.ALL);
    }

    /**
     * Decoding runs off the UI thread and the view is shown only if a bitmap came back.
     */
    final void loadImageMMs() {
        // Only content types that begin with "image" are decoded; any other attachment leaves the
        // attachment view as it was.
        if (!TextUtils.isEmpty(mess.attachmentCt)
                && mess.attachmentCt.startsWith("image")) {
            new AsyncTask<Mess, Void, Bitmap>() {
                protected Bitmap doInBackground(Mess... mess) {
                    // Runs on the AsyncTask worker so the content read and the decoding stay off
                    // the UI thread.
                    Bitmap bitmap = getMmsImage(mess[0].attachmentId);
                    return bitmap;
                }

                protected void onPostExecute(Bitmap result) {
                    if (result != null) {
                        attachment.setImageBitmap(result);
                        attachment.setVisibility(View.VISIBLE);
                    }
                }
            }.execute(mess);
        }
    }

    @Override
    public void onClick(View arg0) {

        // Previous and next ask the host for position minus or plus 1 without a bounds check here;
        // setPositionInAll hides the button that would leave the range. Any other registered view
        // is the body, which expands first and then opens the conversation.
        switch (arg0.getId()) {
            case R.id.btnPre:
                callback.setPagerItem(position - 1);
                break;
            case R.id.btnNext:
                callback.setPagerItem(position + 1);
                break;
            default:
                if(expandView){
                    startConv(conv);
                }else{
                    expandView = true;
                    callback.expandView();
                }
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        // The layout must contain every id looked up here, because the listeners are attached to
        // the results without null checks.
        super.onFinishInflate();
        avatar = (ImageView) findViewById(R.id.avatar);
        name = (TextView) findViewById(R.id.name);
        time = (TextView) findViewById(R.id.time);
        body = (TextView) findViewById(R.id.body);
        attachment = (ImageView) findViewById(R.id.attachment);
        pre = findViewById(R.id.btnPre);
        next = findViewById(R.id.btnNext);
        pre.setOnClickListener(this);
        next.setOnClickListener(this);
        body.setOnClickListener(this);
        expandView();
        FontFactory.getInstance().applyFont(getContext(), this);
        lineMax = getResources().getInteger(R.integer.max_quickreply_line);

    }

    /**
     * The view fields are filled before the MMS handling. A message whose MMS data is not yet
     * loaded gets it on a worker thread, and loadImageMMs then runs from onPostExecute on the UI
     * thread. Non-MMS messages hide the attachment view.
     */
    public void setDataMess(MessQuick mess2) {
        this.conv = mess2.conv;
        this.group = mess2.g;
        this.mess = mess2.mess;
        initdata();
        canReply = mess2.canReply;
        if (mess != null && mess.isMms) {
            if (mess.loaded) {
                loadImageMMs();
            } else {
                new AsyncTask<Mess, Void, Void>() {
                    @Override
                    protected Void doInBackground(Mess... params) {
                        Mess mess = params[0];
                        mess.loadMMSFromDefault(SmsHelperFactory
                                .get(context));
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        loadImageMMs();
                    }
                }.execute(mess);
            }
        } else {
            attachment.setVisibility(View.GONE);
        }
        if (canReply) {
        }
    }

    /**
     * Stores the flag and immediately reapplies the body's line cap and movement method to match
     * it.
     */
    public void setExpandView(boolean expanView) {
        this.expandView = expanView;
        expandView();
    }
    public void setOnListenerCallback(QuickReplyWrapper.CallBack listenerCallback) {
        this.callback = listenerCallback;
    }

    /**
     * With count 3: position 0 shows only next, position 1 shows both, and position 2 shows only
     * previous. A count of 1 or less hides both buttons. A position at or past the last index
     * takes the final branch.
     */
    public void setPositionInAll(int what, int count) {
        position = what;
        if(count<=1){
            pre.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
        }else if(what==0){
            pre.setVisibility(View.GONE);
            next.setVisibility(View.VISIBLE);
        }else if(what>0 && what <count-1){
            pre.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);
        }else{
            pre.setVisibility(View.VISIBLE);
            next.setVisibility(View.GONE);
        }
    }

    /**
     * The window is dismissed before the launch. FLAG_ACTIVITY_NEW_TASK is required because
     * context need not be an Activity. An _id of -1 is passed along with the group and the
     * conversation.
     */
    protected void startConv(Conv conv2) {
        dismiss();
        Intent intent = new Intent(context, ConvActivity.class);
        intent.putExtra("mGroup", group);
        intent.putExtra("_id", -1);
        intent.putExtra("conv", conv2);
        intent.putExtra("_extra_scheduler", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
