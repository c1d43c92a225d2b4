/*
 * Shows an about screen and routes its taps. onCreateView picks the +1 layout only when hasGPSLib
 * is true and a_2.a() is false, and reads the beta flag. onResume then initializes the +1 button
 * by reflection, so it relies on state set in onCreateView. onClick handles the share, website,
 * rate and social views. doEveryThing maps a string to a market page, email, URL, file dialog,
 * action or activity class, and show and buildDialog present file paths in a WebView.
 */
package com.mivavan.about.frament;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.about.Intents;
import com.mivavan.about.R;
import com.ralrolor.mobihelp.b_2;

import java.lang.reflect.Method;

import org.a.a.a_2;

public class FragmentAboutUs extends Fragment implements View.OnClickListener {
    /**
     * Set only in the +1 layout branch of onCreateView; it stays null otherwise.
     */
    private View mPlusOneButton;
    private boolean mWithGPSLib;
    /**
     * Read from the join_beta resource; it swaps the rate label, the rate target and the +1 URL.
     */
    private boolean mBeta;

    /**
     * Inflates a WebView, loads path into it and wraps it in an AlertDialog whose OK button only
     * dismisses it; show uses this below API 11.
     */
    static Dialog buildDialog(Activity activity, String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.lib_webview_dialog, null);
        WebView webview = (WebView) v.findViewById(R.id.webView1);
        Log.e("buildDialog", path);
        webview.loadUrl(path);
        builder.setView(v).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }

        });
        AlertDialog dialog = builder.create();
        return dialog;

    }

    private void doEveryThing(String path) {
        if (path.equalsIgnoreCase(getActivity().getString(R.string.common_market_app_pattern))) {
            Intents.startMarketAppActivity(getActivity(), getActivity().getPackageName());
        } else if (path.equalsIgnoreCase(getActivity().getString(R.string.feedback_email))) {

            Intents.startEmailIntent(getActivity(), getString(R.string.feedback_email), getString(R.string.app_name) + " - Ask question",
                    "");

        } else if (path.contains("http://") || path.contains("https://")) {
            Intents.openUrl(getActivity(), path);

        } else if (path.contains("file://")) {
            FragmentAboutUs.show(getActivity(), path);

        } else if (path.startsWith("action:")) {
            // replace strips every occurrence of the prefix; actions other than the two below do
            // nothing.
            String action = path.replace("action:", "");

            if ("our_apps".equals(action)) {
                Intents.openMivaVanStore(getActivity());
            } else if ("this_app".equals(action)) {
                Intents.startMarketAppActivity(getActivity(), getActivity().getPackageName());
            }
        } else {
            try {
                Class<?> cls = Class.forName(path);
                Intents.startActivity(getActivity(), cls);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses AboutDialogFragment on the framework FragmentManager from API 11 and buildDialog below
     * that; the SDK check is what keeps the NewApi suppression valid.
     */
    @SuppressLint("NewApi")
    public static void show(Activity activity, String FILE_ASSET) {
        Log.e("show", FILE_ASSET);
        if (Build.VERSION.SDK_INT >= 11) {
            FragmentManager fm = activity.getFragmentManager();
            AboutDialogFragment aboutDialogFragment = new AboutDialogFragment(activity, FILE_ASSET);
            aboutDialogFragment.show(fm, "dialog");
        } else {
            Dialog dialog = buildDialog(activity, FILE_ASSET);
            dialog.show();
        }

    }

    /**
     * True only above API 8, when both Play Services classes load and
     * isGooglePlayServicesAvailable, invoked statically by reflection, returns 0, the success
     * code. Any Throwable, such as a missing class, is printed and gives false.
     */
    boolean hasGPSLib() {
        if (Build.VERSION.SDK_INT <= 8) {
            return false;
        }
        try {
            Class.forName("com.google.android.gms.plus.PlusOneButton");
            Class<?> cls = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            Method method = cls.getMethod("isGooglePlayServicesAvailable", Context.class);
            Integer ref = (Integer) method.invoke(null, getActivity());
            if (ref != null && ref == 0) {
                return true;
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("test", "activity: " + requestCode + "/" + resultCode);
    }

    /**
     * The layout is chosen first, so the views looked up after the branch must exist in both
     * layouts; otherwise findViewById returns null and the setOnClickListener calls throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        mWithGPSLib = hasGPSLib();
        mBeta = getResources().getBoolean(R.bool.join_beta);
        Log.e("Test", "GPS: " + mWithGPSLib);
        if (mWithGPSLib && !a_2.a()) {
            v = inflater.inflate(R.layout.lib_fragment_about_plus, container, false);
            mPlusOneButton = v.findViewById(R.id.plus_one_button);
        } else {
            v = inflater.inflate(R.layout.lib_fragment_about, container, false);
            v.findViewById(R.id.btn_social_gplus).setOnClickListener(this);
        }

        // set the icon for package
        try {

            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            ImageView libLogo = (ImageView) v.findViewById(R.id.lib_logo);
            // logo exists only from API 9. When it is 0 the launcher icon is used, and if that is
            // 0 too the layout's own image stays.
            int icon = Build.VERSION.SDK_INT >= 9 ? packageInfo.applicationInfo.logo : 0;
            if (icon == 0)
                icon = packageInfo.applicationInfo.icon;
            if (icon != 0) {
                libLogo.setImageResource(icon);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // set the share listener
        v.findViewById(R.id.action_share).setOnClickListener(this);

        // set the website listener
        v.findViewById(R.id.action_website).setOnClickListener(this);

        TextView textRate = (TextView) v.findViewById(R.id.action_rate);
        textRate.setOnClickListener(this);
        if (mBeta) {
            textRate.setText(R.string.beta_group);
        }

        v.findViewById(R.id.btn_social_facebook).setOnClickListener(this);
        v.findViewById(R.id.btn_social_twitter).setOnClickListener(this);

        return v;
    }

    /**
     * Initializes the +1 button again on each resume, with the beta site when mBeta is set and
     * otherwise the market pattern formatted with the package name; failures are logged and
     * ignored.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        if (mWithGPSLib) {
            try {
                // the +1 button is set up by reflection so the Play Services library stays optional
                Method method = mPlusOneButton.getClass().getMethod("initialize", String.class, int.class);
                method.invoke(mPlusOneButton, mBeta ? "http://www.appmaker.example" : getString(R.string.common_market_app_pattern, getActivity().getPackageName()), 9999);

            } catch (Throwable t) {
                Log.e("about","fail to init g+");
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_social_gplus) {
            Intents.openUrl(getActivity(), R.string.googleplus_url);
        } else if (v.getId() == R.id.btn_social_twitter) {
            Intents.openUrl(getActivity(), R.string.twitter_url);
        } else if (v.getId() == R.id.btn_social_facebook) {
            Intents.openUrl(getActivity(), R.string.facebook_url);
        } else if (v.getId() == R.id.action_rate) {
            // Rate has three outcomes: the community URL in beta, b_2.d from API 14, and otherwise
            // the market page via Intents.
            if (mBeta) {// join beta test
                Intents.openUrl(getActivity(), R.string.community_url);
            } else if (Build.VERSION.SDK_INT >= 14) {
                b_2.d(getActivity());
            } else {
                Intents.startMarketAppActivity(getActivity());
            }
        } else if (v.getId() == R.id.action_share) {
            // Share sends share_app_msg formatted with the app label and market URL, and copies
            // the same text to the clipboard before the chooser opens, so the copy stays even if
            // the chooser is cancelled.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String marketUrl = getString(R.string.common_market_app_pattern, getActivity().getPackageName());
            ApplicationInfo info = getActivity().getApplicationInfo();
            CharSequence appName = info.loadLabel(getActivity().getPackageManager());
            String msg = getString(R.string.share_app_msg, appName, marketUrl);
            intent.putExtra(Intent.EXTRA_SUBJECT, appName);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            if (Build.VERSION.SDK_INT >= 11) {
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText(appName, msg));
            } else {
                ((android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setText(msg);
            }

            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } else if (v.getId() == R.id.action_website) {
            Intents.openUrl(getActivity(), R.string.website_url);
        } else if (v.getId() == R.id.image_mivavan) {
            doEveryThing("http://m.appmaker.example/?" + getActivity().getPackageName());
        }
    }
}
