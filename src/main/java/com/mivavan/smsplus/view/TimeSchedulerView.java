/*
 * Shows a scheduled send time with a delete button, as a FrameLayout whose child views come from
 * an inflated layout. onFinishInflate binds the text_time and delete children, so setConversation
 * and setTime only work after inflation. Delete clicks are forwarded to an OnAttachmentCallback.
 */
package com.mivavan.smsplus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.ComposingMess;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.style.FormatUtil;

public class TimeSchedulerView extends FrameLayout {

    private Context context;
    ImageView mDeleteView;
    private ComposingMess composing;
    private Conv conv;
    TextView mTimeSend;
    OnAttachmentCallback mOnAttachmentCallback;

    public TimeSchedulerView(Context context) {
        super(context);
        init(context);
    }

    public TimeSchedulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeSchedulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimeSchedulerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleR) {
        super(context, attrs, defStyleAttr, defStyleR);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTimeSend = findViewById(R.id.text_time);
        mDeleteView = findViewById(R.id.delete);
        mDeleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback registered a delete tap does nothing.
                if (mOnAttachmentCallback != null) {
                    mOnAttachmentCallback.onDeleteAttachment();
                }
            }
        });
    }

    public void setConversation(Conv conv, ComposingMess composing) {
        this.conv = conv;
        this.composing = composing;

        // The delete icon is tinted with the resolved color of the conversation's first number;
        // the list must be non-empty and its first element a ConvItem, or this throws.
        mDeleteView.setColorFilter(((ConvItem) conv.getListNumbers().get(0)).resolvedColor);
    }

    public void setOnAttachmentCallback(OnAttachmentCallback onAttachmentCallback) {
        mOnAttachmentCallback = onAttachmentCallback;
    }

    /**
     * The time is formatted relative to now by FormatUtil's range formatting and prefixed with a
     * fixed label.
     */
    public void setTime(long timeByMillisecond) {
        mTimeSend.setText("Will send at: "+ FormatUtil.formatDateTimeByRange(getContext(), timeByMillisecond));
    }

    /**
     * Implemented by the owner to remove the scheduled send when the delete icon is tapped.
     */
    public interface OnAttachmentCallback {
        void onDeleteAttachment();
    }
}
