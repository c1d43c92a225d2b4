package com.mivavan.smsplus.backup.activity;

import android.app.Dialog;
import android.os.Bundle;

import com.mivavan.smsplus.ui.settings.BaseSettingFragment;

/**
 * A backup page: shows the preference XML it is given. WrapperActivity hands its
 * onCreateDialog(int) to the page; the pages ask for no managed dialog, so there is none to make.
 */
public class BackUpFragment extends BaseSettingFragment {

    public static BackUpFragment newInstance(int title, int xml) {
        BackUpFragment f = new BackUpFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("resId", xml);
        f.setArguments(args);
        return f;
    }

    public Dialog onCreateDialog(int id) {
        return null;
    }
}
