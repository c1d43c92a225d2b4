/*
 * Shows a grid of tiled background patterns for the personalized attributes held by the host
 * BackgroundEditor activity, and applies the one the user taps. initData reads two resource arrays
 * off the main thread into Pattern items, marks the item whose index equals the current
 * backgroundType, and installs a PatternAdapter on the grid. A tap runs on a new thread that
 * stores the position as backgroundType, copies the pattern's inverter, and derives a palette
 * color from the matching entry of a third array. It then deletes any earlier photo file and
 * finishes the activity with the attributes in the result intent. The grid position serves as the
 * index into all three resource arrays, so their entries must stay in the same order.
 */
package com.mivavan.smsplus.ui.bg;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.model.PersonalizedAttr;
import com.mivavan.smsplus.style.PersonalizedHelper;
import com.mivavan.smsplus.ui.BaseFragmentV4;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.FabricHelper;
import com.mivavan.smsplus.util.FileUtil;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.view.PicassoImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PatternBackground extends BaseFragmentV4 {

    GridView mGridView;
    PatternAdapter mPatternAdapter;
    /**
     * Pattern items in grid order, so list index, grid position and backgroundType all refer to
     * the same pattern.
     */
    ArrayList mData;

    private void initData() {
        // Runs on the shared thread pool so the resource reads do not wait behind other serial
        // AsyncTasks.
        new AsyncTask<Void, Void, ArrayList>() {

            @Override
            protected ArrayList doInBackground(Void... params) {
                try {
                    TypedArray ar = getResources().obtainTypedArray(R.array.background_pattern);
                    // Read with the same index i as the pattern array, so entry i of each array
                    // describes one pattern.
                    TypedArray arInverter = getResources().obtainTypedArray(R.array.background_pattern_inverter);
                    int len = ar.length();
                    ArrayList<Pattern> data = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        Pattern p = new Pattern();
                        // Only the entry equal to the stored backgroundType is checked, so a photo
                        // background (backgroundType -1, set by PhotoBackground) leaves every
                        // pattern unchecked.
                        p.checked = getParent().getNotifiable().backgroundType == i;
                        // The fallback drawable is used when entry i holds no resource id.
                        p.patternResId = ar.getResourceId(i, R.drawable.nav_bkg_pattern_1);
                        p.patternId = i;
                        p.inverter = arInverter.getInt(i, 0);
                        data.add(p);
                    }
                    ar.recycle();
                    arInverter.recycle();
                    return data;
                } catch (Throwable ignored) {
                }
                // Any failure while reading resources yields null instead of a partial list.
                return null;
            }


            @Override
            protected void onPostExecute(ArrayList o) {
                try{
                    // If loading returned null, addAll throws, the catch swallows it, and the grid
                    // is left without an adapter.
                    mData = new ArrayList();
                    mData.addAll(o);
                    mPatternAdapter = new PatternAdapter(mData);
                    mGridView.setAdapter(mPatternAdapter);
                }catch (Throwable ignored){

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    BackgroundEditor getParent() {
        return (BackgroundEditor) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_background_pattern, container, false);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The work runs off the UI thread; a failure other than OutOfMemoryError reaches
                // the outer catch and is reported, and the activity stays open.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            try{
                                Pattern pattern = (Pattern) mData.get(position);
                                PersonalizedAttr notifiable = getParent().getNotifiable();
                                // Must be set before the palette lookup below, which uses
                                // backgroundType as its index.
                                notifiable.backgroundType = position;
                                // A pattern replaces a photo background, so the file saved by
                                // PhotoBackground is removed.
                                FileUtil.deleteFile(notifiable.backgroundUrl);

                                Intent intent = new Intent();
                                notifiable.inverter = pattern.inverter;
                                // The extra key depends on the concrete type; any other
                                // PersonalizedAttr goes back with no extra.
                                if (notifiable instanceof NumberOptions) {
                                    intent.putExtra("_option", (NumberOptions) notifiable);
                                } else if (notifiable instanceof Group) {
                                    intent.putExtra("mGroup", (Group) notifiable);
                                }

                                TypedArray obtainTypedArray =
                                        getActivity().getResources().obtainTypedArray(R.array.background_palette);


                                // The palette array is read at the same index as the pattern, and
                                // its entry must decode to a BitmapDrawable for the cast to hold.
                                notifiable.paletteColor = PersonalizedHelper.getPaletteColor(PersonalizedHelper.getPalette(
                                        ((BitmapDrawable) getActivity().getResources().
                                                getDrawable(obtainTypedArray.getResourceId(notifiable
                                                                .backgroundType,
                                                        R.drawable.ic_palette_bg_1)))
                                                .getBitmap())
                                );
                                obtainTypedArray.recycle();

                                // The result is set before finish so the caller receives it with
                                // RESULT_OK.
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }catch (OutOfMemoryError ignored){
                            }
                        }catch (Throwable t){
                            FabricHelper.report(PatternBackground.this, "Runable", t);
                        }
                    }
                }).start();
            }
        });
        initData();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePicassoCache();
    }

    public class PatternAdapter extends ArrayAdapter {
        private LayoutInflater inflater;

        public PatternAdapter(ArrayList patterns) {
            super(PatternBackground.this.getActivity(), 0, patterns);
            inflater = LayoutInflater.from(PatternBackground.this.getActivity());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New views get a ViewHolder stored as their tag, and recycled views reuse it, so
            // findViewById runs once per view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_background_pattern, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bind((Pattern) getItem(position));
            return holder.root;
        }

        class ViewHolder {
            View root;
            PicassoImageView pattern;
            ImageView check;

            public ViewHolder(View root) {
                this.root = root;
                pattern = (PicassoImageView) root.findViewById(R.id.pattern);
                // The pattern is drawn as a background repeated on both axes, so a small tile
                // fills the whole cell.
                pattern.isSetBackground = true;
                pattern.mTileModeX = Shader.TileMode.REPEAT;
                pattern.mTileModeY = Shader.TileMode.REPEAT;
                check = (ImageView) root.findViewById(R.id.check);
                this.root.setTag(this);
            }

            public void bind(Pattern pattern) {
                Picasso.with(getContext()).load(pattern.patternResId)
                        .placeholder(ThemeUtil.getResId(getContext(), R.attr.pattern_placeholder))
                        .into(this.pattern);
                // INVISIBLE keeps the check's layout space, so checked and unchecked cells have
                // the same size.
                check.setVisibility((pattern.checked) ? View.VISIBLE : View.INVISIBLE);
                check.setImageDrawable(BitmapUtil.getSafeDrawable(getContext(), R.drawable.layer_check));
            }
        }
    }

    /**
     * One grid entry: the drawable to tile, whether it is the current choice, its index, and the
     * inverter value copied into the attributes on selection.
     */
    class Pattern {
        public int patternResId;
        boolean checked;
        int patternId, inverter;
    }

}
