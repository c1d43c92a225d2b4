/*
 * Downloads a JSON list of pure backgrounds off the UI thread, turns each entry into a Pure item
 * and shows the items as thumbnails in a grid. An item is marked as checked when its full URL
 * matches the background already stored in the host activity's PersonalizedAttr. Tapping an item
 * writes its URL and inverter value into that PersonalizedAttr, puts the object in the result
 * Intent and finishes the activity. The host must be a BackgroundEditor, because getParent casts
 * to it both while parsing and when an item is tapped.
 */
package com.mivavan.smsplus.ui.bg;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.model.PersonalizedAttr;
import com.mivavan.smsplus.ui.BaseFragmentV4;
import com.mivavan.smsplus.util.FileUtil;
import com.mivavan.smsplus.util.Logging;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PureBackground extends BaseFragmentV4 {

    PureAdapter mPatternAdapter;
    GridView mGridView;
    ArrayList mData;
    View tvEmpty;
    ProgressBar pbWaiting;
    private View emptyView;
    Handler mHandler = new Handler();

    private void loadData() {
        new AsyncTask<Void, Void, ArrayList>() {

            @Override
            protected ArrayList doInBackground(Void... arg0) {
                String uri = "http://wallpapers.example/sms_background";
                // Lines are appended without separators. If the download fails, the builder stays
                // empty, the JSONObject constructor below throws, and an empty list is returned.
                StringBuilder builder = new StringBuilder("");

                ArrayList data = new ArrayList();
                BufferedReader in = null;
                try {
                    URL url = new URL(uri);
                    in = new BufferedReader(new InputStreamReader(url.openStream()));

                    String line;
                    while ((line = in.readLine()) != null) {
                        builder.append(line);
                    }
                    in.close();

                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            // Closes the reader on the failure path too. On success it was already
                            // closed above.
                            in.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Any missing key or bad value ends the loop, and the items parsed before it are
                // still returned.
                try {
                    JSONObject json = new JSONObject(builder.toString());
                    JSONArray mBackgrounds = json.getJSONArray("background");
                    final int length = mBackgrounds.length();
                    for (int i = 0; i < length; ++i) {
                        JSONObject object = mBackgrounds.getJSONObject(i);
                        Pure pure = new Pure();
                        pure.thumbUrl = object.getString("t");
                        pure.bgUrl = object.getString("f");
                        // "c" is read as a string and parsed. A non-numeric value throws
                        // NumberFormatException, which stops parsing at that entry.
                        pure.inverter = Integer.valueOf(object.getString("c"));

                        // getParent runs here on the worker thread, once per entry.
                        PersonalizedAttr notifiable = getParent().getNotifiable();
                        if (notifiable != null && !TextUtils.isEmpty(notifiable.backgroundUrl)) {
                            // An item is checked only if the URL matches and the type is -1, the
                            // value onItemClick stores. For example, a stored URL equal to entry
                            // 2's "f" with type 0 leaves every item unchecked.
                            pure.checked = notifiable.backgroundUrl.equals(pure.bgUrl)
                                    && notifiable.backgroundType == -1;
                        }

                        data.add(pure);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return data;
            }

            @Override
            protected void onPostExecute(ArrayList result) {
                try {
                    // doInBackground never returns null, so a failed download or parse reaches the
                    // size-0 branch and shows the empty text.
                    if (result == null || result.size() == 0) {
                        if (pbWaiting != null)
                            pbWaiting.setVisibility(View.GONE);
                        if (tvEmpty != null)
                            tvEmpty.setVisibility(View.VISIBLE);
                    } else {
                        if (pbWaiting != null)
                            pbWaiting.setVisibility(View.GONE);

                        if (tvEmpty != null)
                            tvEmpty.setVisibility(View.GONE);
                    }
                    // Copies into a new list, so each load replaces the data the click listener
                    // reads through mData.
                    mData = new ArrayList();
                    mData.addAll(result);
                    mPatternAdapter = new PureAdapter(PureBackground.this, mData);
                    mGridView.setAdapter(mPatternAdapter);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPreExecute() {
                // Shows the spinner and hides the empty text until onPostExecute decides between
                // the two.
                if (pbWaiting != null)
                    pbWaiting.setVisibility(View.VISIBLE);
                if (tvEmpty != null)
                    tvEmpty.setVisibility(View.GONE);
                super.onPreExecute();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Throws ClassCastException if the fragment is attached to any other activity.
     */
    BackgroundEditor getParent() {
        return (BackgroundEditor) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_grid_view, container, false);
        mGridView = (GridView) v.findViewById(R.id.gvPictures);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PersonalizedAttr notifiable = getParent().getNotifiable();
                // The previous background URL is passed to FileUtil.deleteFile before it is
                // overwritten below.
                FileUtil.deleteFile(notifiable.backgroundUrl);
                // -1 marks a background picked from this grid. loadData uses it to decide the
                // check mark.
                notifiable.backgroundType = -1;

                // position indexes mData, which matches the adapter's list because both use the
                // same ArrayList.
                Pure pure = (Pure) mData.get(position);
                notifiable.backgroundUrl = pure.bgUrl;
                Intent data = new Intent();
                Logging.e("url: %s", pure.bgUrl);
                notifiable.inverter = pure.inverter;
                // The extra key depends on the concrete type, so the caller must read "_option" or
                // "mGroup" to match.
                if (notifiable instanceof NumberOptions) {
                    data.putExtra("_option", (NumberOptions) notifiable);
                } else if (notifiable instanceof Group) {
                    data.putExtra("mGroup", (Group) notifiable);
                }

                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });

        emptyView = v.findViewById(R.id.vEmpty);
        tvEmpty = v.findViewById(R.id.tvEmpty);
        pbWaiting = (ProgressBar) v.findViewById(R.id.pbWaiting);
        // The grid shows vEmpty whenever the adapter has no items.
        mGridView.setEmptyView(emptyView);

        // Starts a fresh download each time the view is created.
        loadData();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePicassoCache();
    }

    /**
     * inverter starts at -1 and is replaced by the parsed "c" value for every downloaded entry.
     */
    static class Pure {
        public Pure() {
            inverter = -1;
        }

        String thumbUrl;
        String bgUrl;
        boolean checked;
        int inverter;

    }

    /**
     * Passes 0 as the layout resource because getView inflates grid_item_pattern itself.
     */
    public static class PureAdapter extends ArrayAdapter {

        private LayoutInflater inflater;
        final PureBackground background;

        public PureAdapter(PureBackground background,
                ArrayList objects) {
            super(background.getActivity(), 0, objects);
            this.background = background;
            inflater = LayoutInflater.from(background.getActivity());
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            ViewHolder holder;
            // A new row gets a ViewHolder. A recycled row reuses the holder stored in its tag by
            // the ViewHolder constructor.
            if (view == null) {
                view = inflater.inflate(R.layout.grid_item_pattern, null);
                holder = new ViewHolder(this, view);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final Pure pure = (Pure) getItem(i);

            holder.bind(pure);
            return holder.root;
        }

        static class ViewHolder {

            final PureAdapter adapter;
            View root;
            ImageView pattern;
            ImageView check;

            public ViewHolder(PureAdapter adapter, View root) {
                this.adapter = adapter;
                this.root = root;
                pattern = (ImageView) root.findViewById(R.id.ivPattern);
                check = (ImageView) root.findViewById(R.id.ivCheck);
                // Storing the holder in the tag lets getView skip the findViewById calls when the
                // row is recycled.
                this.root.setTag(this);
            }

            public void bind(final Pure pure) {
                Picasso.with(adapter.background.getActivity())
                        .load(pure.thumbUrl)
                        .noPlaceholder()
                        .into(pattern);
                // The check mark is set on every bind, so a recycled row never keeps the previous
                // item's state.
                check.setVisibility(pure.checked ? View.VISIBLE : View.GONE);
            }
        }

    }

}
