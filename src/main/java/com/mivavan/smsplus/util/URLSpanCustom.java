package com.mivavan.smsplus.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import com.mivavan.smsplus.R;

/**
 * A URLSpan that opens its link in a new task and shows a message instead of crashing when no
 * app can open it.
 */
public class URLSpanCustom extends URLSpan {

    public URLSpanCustom(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.action_error, Toast.LENGTH_SHORT).show();
        }
    }
}
