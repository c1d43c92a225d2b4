/*
 * Support-library fragment base that attaches fonts to the host on attach and on inflate. It
 * stores the host from onCreate so that subclasses can clear the image loader's cache.
 */
package com.mivavan.smsplus.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;

import com.mivavan.smsplus.font.FontFactory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

public class BaseFragmentV4 extends Fragment {
    public BaseActivity getBase() {
        return (BaseActivity) getActivity();
    }

    /**
     * Set in onCreate; until then releasePicassoCache does nothing.
     */
    private Context mBaseContext;

    @Override
    public void onAttach(Activity activity) {
        FontFactory.attach(activity);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBaseContext = getActivity();
    }

    protected void releasePicassoCache(){
        if(mBaseContext != null){
            // Clears the cache of the Picasso instance obtained for the stored context.
            PicassoTools.clearCache(Picasso.with(mBaseContext));
        }

    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        FontFactory.attach(activity);
        super.onInflate(activity, attrs, savedInstanceState);
    }
}
