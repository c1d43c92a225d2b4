package com.mivavan.about.frament;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows a local page or URL in a dialog (the WebView dialog of FragmentAboutUs.buildDialog).
 */
public class AboutDialogFragment extends DialogFragment {
    private final String mUrl;

    public AboutDialogFragment(Activity activity, String url) {
        mUrl = url;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return FragmentAboutUs.buildDialog(getActivity(), mUrl);
    }
}
