/*
 * Lets the user pick an app font from web catalog pages and saves the choice. Each tab is a
 * WebViewFragment that loads one catalog address and exposes JsInterface to the page as "App".
 * When the page calls App.onApply, the fragment builds a Font. A file font (type 2) is downloaded
 * by DownloadTask into the file from Font.getFontFile, and its typeface is loaded through
 * FontFactory.reloadTypeFace. Any other type goes straight to onDone. onFinish then deletes the
 * old font's file, stores the new Font with CONFIG.setFont, and closes the activity with
 * RESULT_OK.
 */
package com.mivavan.smsplus.font;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.view.TabPageIndicatorFont;
import com.mivavan.util.ThemeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FontPicker extends BaseActivity {

    private PagerAdapter adapter;
    private TabPageIndicatorFont indicator;
    private ViewPager viewpager;

    @Override
    protected boolean isRegisTerArrowBack() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_fontpicker);
        findAndSetActionBar();
        viewpager = (ViewPager) findViewById(R.id.pager);

        // One page per address, and list order decides tab order. getPageTitle names index 0
        // "popular" and index 1 "for_you".
        ArrayList<String> mUrlFonts = new ArrayList<>();
        mUrlFonts.add("https://www.fonts-catalog.example/fonts/fonts_analytics.html?q=favorite");
        mUrlFonts.add("https://www.fonts-catalog.example/fonts/fonts_analytics.html?q=other");
        adapter = new PagerAdapter(this, getSupportFragmentManager(), mUrlFonts);
        indicator = (TabPageIndicatorFont) findViewById(R.id.indicator);
        viewpager.setAdapter(adapter);
        indicator.setViewPager(viewpager);

        viewpager.setPageTransformer(true, new DepthPageTransformer());
    }

    /**
     * Builds a new WebViewFragment for each address. As a FragmentStatePagerAdapter it saves the
     * state of pages that leave the pager's window and destroys them.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Raw list holding address strings; getItem casts each entry back to String.
         */
        ArrayList mUrlFonts;
        final FontPicker picker;

        public PagerAdapter(FontPicker picker, FragmentManager fm, ArrayList mUrlFonts) {
            super(fm);
            this.picker = picker;
            this.mUrlFonts = mUrlFonts;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mUrlFonts.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a fresh fragment that carries its address in the fragment
            // arguments.
            return WebViewFragment.getInstance((String) mUrlFonts.get(position));
        }

        @Override
        public int getItemPosition(Object o) {
            // POSITION_NONE marks every page as stale on notifyDataSetChanged, so the pager
            // recreates all pages instead of reusing them.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            String text;
            // Title by index, for example 1 gives for_you. Any index outside 0 to 2 falls back to
            // popular.
            switch (i) {
                case 0:
                    text = picker.getResources().getString(R.string.popular);
                    break;
                case 1:
                    text = picker.getResources().getString(R.string.for_you);
                    break;
                case 2:
                    text = picker.getResources().getString(R.string.downloaded);
                    break;
                default:
                    text = picker.getResources().getString(R.string.popular);
            }
            return text;

        }
    }

    /**
     * One catalog page. mDownloading blocks a second selection while one is in progress, and
     * mProgressView is shown during page loads and downloads.
     */
    public static class WebViewFragment extends Fragment {

        /**
         * Set to true in onApply and back to false in DownloadTask.onPostExecute.
         */
        Boolean mDownloading = false;
        ProgressBar mProgressView;
        WebView mWebView;
        private String url_font;

        private void clearCacheImage() {
        }

        /**
         * The address goes into the argument Bundle, so it survives when the fragment manager
         * recreates the fragment.
         */
        public static WebViewFragment getInstance(String url) {
            WebViewFragment fragment = new WebViewFragment();

            Bundle args = new Bundle();
            args.putString("extra_url_web", url);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The current font is read before CONFIG.setFont overwrites it. Its file is kept when the
         * name is the same, because getFontFile maps the same name to the same path that the new
         * download has just written.
         */
        private void onFinish(Font font) {
            Font toDelete = CONFIG.getFont(getActivity());
            if (!toDelete.name.equals(font.name)) {
                toDelete.deleteFontFile(getActivity());
            }

            // The font is saved before RESULT_OK is set and the activity finishes, so the caller
            // sees the new setting when it resumes.
            CONFIG.setFont(getActivity(), font);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.ui_webview, container, false);
            url_font = getArguments().getString("extra_url_web");
            mProgressView = (ProgressBar) root.findViewById(R.id.progress);
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setIndeterminate(true);
            mWebView = (WebView) root.findViewById(R.id.wv);
            // Added before loadUrl so the page's scripts can call App.onApply(name, url, type) and
            // App.onOpenLink(url).
            mWebView.addJavascriptInterface(new JsInterface(this), "App");
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccess(true);
            settings.setDomStorageEnabled(true);
            mWebView.setScrollbarFadingEnabled(true);
            mWebView.setBackgroundColor(getResources().getColor(ThemeUtil.getResId(getActivity(), R.attr.bgColor)));

            // Both file-URL settings exist only from API level 16, hence the guard.
            if (SmsApp.API16) {
                settings.setAllowFileAccessFromFileURLs(true);
                settings.setAllowUniversalAccessFromFileURLs(true);
            }

            // The spinner shows while a page loads and hides when it finishes. On an error the
            // page is replaced by a bare HTML page that shows the error description.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mProgressView.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    mProgressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    mWebView.loadData(String.format("<html><body>%s</body></html>", description), "text/html", "utf-8");
                }
            });
            mWebView.loadUrl(url_font);

            return root;
        }

        /**
         * A null font is ignored. For a file font the typeface is loaded from font.cache into
         * FontFactory's cache. If that gives null, an error toast is shown, nothing is saved and
         * the activity stays open. Every other type is saved at once.
         */
        protected void onDone(Font font) {
            if (font != null) {
                // type 2 is a downloaded font file
                final boolean download = font.type == 2;

                if (download) {
                    Typeface tf = FontFactory.getInstance().reloadTypeFace(getActivity(), font);
                    if (tf == null) {
                        // the file could not be loaded as a typeface
                        Toast.makeText(getActivity(), R.string.action_error, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        clearCacheImage();
                        onFinish(font);
                    }
                } else {
                    onFinish(font);
                }
            }
        }

        /**
         * Type 2 downloads in the background and reaches onDone from onPostExecute. Other types,
         * such as 1 for a system font and 0 for none, go to onDone on this thread. Any exception
         * is only logged.
         */
        protected void onFontSelect(Font font) {
            try {
                if (font.type == 2) {
                    DownloadTask task = new DownloadTask(this);
                    task.execute(font);
                } else {
                    onDone(font);
                }
            } catch (Throwable e) {
                Logging.e(e);
            }
        }

        /**
         * Download Font from network
         */
        static class DownloadTask extends AsyncTask<Font, Void, Font> {

            /**
             * onPreExecute and onPostExecute use this fragment's progress bar and activity.
             */
            final WebViewFragment fragment;

            DownloadTask(WebViewFragment fragment) {
                this.fragment = fragment;
            }

            @Override
            protected Font doInBackground(Font... params) {
                // Declared outside the try so the finally block can close them whatever path is
                // taken.
                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    Logging.e("download %s", params[0].url);
                    URL url = new URL(params[0].url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // A non-200 reply returns null, which onPostExecute reports as
                        // download_failed. The finally block still closes everything.
                        return null;
                    }

                    // cache the file, so we don't need to re-download later
                    // if not success, don't set cache
                    input = connection.getInputStream();
                    // Resolves to <external files dir>/<name>.ttf. getFontFile throws
                    // IllegalArgumentException when the name would resolve outside that folder,
                    // for example "../x". The catch below turns that into a null result.
                    final File file = params[0].getFontFile(fragment.getActivity().getApplicationContext());
                    output = new FileOutputStream(file);

                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // stop reading when the task is cancelled
                        if (isCancelled()) {
                            input.close();
                            break;
                        }
                        output.write(data, 0, count);
                    }

                    // Stores the absolute path. onPostExecute treats an empty cache as a failure,
                    // and reloadTypeFace reads the typeface from this path.
                    params[0].cache = file.getAbsolutePath();

                    return params[0];
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Output is closed before input. Errors while closing are only printed, and
                    // the connection is disconnected after both.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                        ignored.printStackTrace();
                    }

                    if (connection != null)
                        connection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Font result) {
                try {
                    fragment.mProgressView.setVisibility(View.INVISIBLE);
                    fragment.mDownloading = false;
                    if (result == null || TextUtils.isEmpty(result.cache)) {
                        Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        fragment.onDone(result);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPreExecute() {
                // The spinner is shown on the UI thread before the background download starts.
                super.onPreExecute();
                fragment.mProgressView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Bridge exposed to the page's JavaScript as "App"
         */
        static class JsInterface {

            final WebViewFragment fragment;

            JsInterface(WebViewFragment fragment) {
                this.fragment = fragment;
            }

            /**
             * WebView calls bridge methods on its own background thread, so the work is posted to
             * the UI thread. A non-numeric or null type falls back to 2: "abc" gives a file font,
             * while "1" gives the system font called name. A call made while mDownloading is true
             * is ignored.
             */
            @JavascriptInterface
            public void onApply(final String name, final String url, final String type) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (fragment.mDownloading) {
                            if (!fragment.mDownloading) {
                                fragment.mDownloading = true;
                                Font font = new Font();
                                font.name = name;
                                font.url = url;
                                try {
                                    font.type = Integer.parseInt(type);
                                } catch (Throwable t) {
                                    // fall back to a font file
                                    font.type = 2;
                                }

                                fragment.onFontSelect(font);
                            }
                        }
                    }
                });

            }

            /**
             * A null url is ignored. A link starting with "mailto" opens an email draft to the
             * address after "mailto:", with a fixed subject. Any other link is opened as a web
             * address.
             */
            @JavascriptInterface
            public void onOpenLink(final String url) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (url != null) {
                            if (url.startsWith("mailto")) {
                                String subject = "Suggest a font";
                                Intents.startEmailIntent(fragment.getActivity(), url.replace("mailto:", ""), subject, "");
                            } else {
                                // this is an URL, just open normal way
                                Intents.openUrl(fragment.getActivity(), url);
                            }
                        }
                    }
                });
            }
        }
    }
}
