package com.mivavan.about.frament;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows a local page or URL in a dialog (the WebView dialog of FragmentAboutUs.buildDialog).
 */
public class AboutDialogFragment extends DialogFragment {

    public AboutDialogFragment() {
    }

    public AboutDialogFragment(Activity activity, String url) {
        // Kept in the arguments, so a dialog that the system recreates shows the same page.
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return FragmentAboutUs.buildDialog(getActivity(), getArguments().getString("url"));
    }
}
