/*
 * A FrameLayout that shows the thumbnail of the attachment on a message being composed, together
 * with a delete button. After inflation, onFinishInflate finds the photo and delete child views
 * and forwards their clicks to an OnAttachmentCallback. setConversation stores the conversation
 * and message, then tints the delete icon with the color of the first number. updateComposing
 * draws the message's attachmentThumb, so it relies on setConversation having run first.
 */
package com.mivavan.smsplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.ComposingMess;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;

public class AttachmentView extends FrameLayout {

    private Conv conv;
    private ComposingMess composing;
    private Context context;

    OnAttachmentCallback mOnAttachmentCallback;
    ImageView mPhotoView;
    ImageView mDeleteView;

    public AttachmentView(Context context) {
        super(context);
        init(context);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain the views R.id.photo and R.id.delete, because both listeners are
        // attached to them without a null check.
        mPhotoView = (ImageView) findViewById(R.id.photo);
        mDeleteView = (ImageView) findViewById(R.id.delete);

        mDeleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before setOnAttachmentCallback are ignored.
                if(mOnAttachmentCallback!=null)
                    mOnAttachmentCallback.onDeleteAttachment();
            }
        });

        mPhotoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnAttachmentCallback!=null)
                    mOnAttachmentCallback.onViewAttachment();
            }
        });
    }

    public void setConversation(Conv conv, ComposingMess composing) {
        this.conv = conv;
        this.composing = composing;
        //set appearance
        int color = ((ConvItem) conv.getListNumbers().get(0)).resolvedColor;
        mDeleteView.setColorFilter(color);
    }

    public void setOnAttachmentCallback(OnAttachmentCallback callback) {
        mOnAttachmentCallback = callback;
    }

    public interface OnAttachmentCallback {
        public void onDeleteAttachment();
        public void onViewAttachment();
    }

    public void updateComposing() {
        // Reads composing as stored by setConversation; passing a null thumb clears the image.
        mPhotoView.setImageBitmap(composing.attachmentThumb);
    }
}
