package com.mivavan.smsplus.chathead;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.view.ComposeView;
import com.mivavan.smsplus.view.ConvView;

/**
 * The chat heads' conversation window: the conversation of the tapped head, shown below the heads
 * lined up along the top edge. It is added once while hidden, like the footer.
 */
public class ConvWrapper {

    public interface MyBackPress {
        void callbackCall();
    }

    private final ChatHeadService service;
    private final WindowManager windowManager;
    private final View root;
    private final ConvView convView;
    private final ComposeView composeView;
    private ChatHeadWrapper head;

    public ConvWrapper(ChatHeadService service, WindowManager windowManager) {
        this.service = service;
        this.windowManager = windowManager;
        root = LayoutInflater.from(service).inflate(R.layout.conv_fragment, null);
        convView = (ConvView) root.findViewById(R.id.actConvList);
        composeView = (ComposeView) root.findViewById(R.id.compose_view);
        MyBackPress back = new MyBackPress() {
            @Override
            public void callbackCall() {
                hide();
            }
        };
        convView.setOnBackPress(back);
        composeView.setOnBackPress(back);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.dimAmount = 0.5f;
        // Below the row of heads, which sit at y 0 while the conversation is open.
        params.y = (int) (64 * service.getResources().getDisplayMetrics().density);
        root.setVisibility(View.GONE);
        windowManager.addView(root, params);
    }

    public boolean isShowing() {
        return root.getVisibility() == View.VISIBLE;
    }

    /**
     * Tapping the head whose conversation is open closes it; any other head opens its own.
     */
    public void toggle(ChatHeadWrapper tapped) {
        if (isShowing() && tapped == head) {
            hide();
            return;
        }
        head = tapped;
        String number = tapped.mNumber.getNumber();
        Conv conv = tapped.group.isSaveToDb() ? DbHelper.getInstance(service).getThread(number, tapped.group.id)
                : SmsHelperFactory.get(service).queryThreadByNumber(number);
        if (conv == null) {
            conv = new Conv();
            conv.addItem(new ConvItem(number));
        }
        conv.loadContactInfo(service);
        convView.setConversation(tapped.group, conv, "");
        convView.setComposeView(composeView);
        root.setVisibility(View.VISIBLE);
        service.openHead();
    }

    public void hide() {
        if (isShowing()) {
            root.setVisibility(View.GONE);
            service.closeHead();
        }
    }

    /** Hides the window while a head is dragged toward the footer. */
    public void hideTemp() {
        root.setVisibility(View.INVISIBLE);
    }

    public void showTemp() {
        if (head != null) {
            root.setVisibility(View.VISIBLE);
        }
    }

    public void destroy() {
        windowManager.removeView(root);
    }
}
