/*
 * Platform fragment base that attaches fonts to the host activity before attach and inflate, and
 * returns the host cast to BaseActivity.
 */
package com.mivavan.smsplus.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.AttributeSet;

import com.mivavan.smsplus.font.FontFactory;

public class BaseFragment extends Fragment{
    public BaseActivity getBase(){
        // Throws ClassCastException when the host is not a BaseActivity, and returns null when
        // detached.
        return (BaseActivity)getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        FontFactory.attach(activity);
        super.onAttach(activity);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        FontFactory.attach(activity);
        super.onInflate(activity, attrs, savedInstanceState);
    }
}
