/*
 * Applies each conversation's and group's chosen look to the screen: the background image behind
 * the messages, the toolbar colour and the status bar tint. A background type picks the path: -2
 * means no background, -1 means a photo loaded with Picasso, and any other value is an index into
 * the R.array.background resources. Background updates are posted to mHandler and first cancel any
 * Picasso request still pending on the target view. Photos whose path starts with "http" are
 * loaded directly and also sent to TaskService with the DOWNLOAD_BACKGROUND action. For photo and
 * built-in types, the status bar colour is computed from the toolbar's current colour, so the
 * action bar update must run before the status bar update.
 */
package com.mivavan.smsplus.style;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.receiver.TaskService;
import com.mivavan.smsplus.util.BitmapTransform;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.SystemBarTintManager;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.view.ConvToolbar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

// Background types: -2 = no background, -1 = photo, otherwise an index into the built-in backgrounds.
public class PersonalizedHelper {
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds this
     * helper. The update/load background methods post to it with zero delay, so their work runs on
     * a later turn of that Looper, not inside the caller.
     */
    Handler mHandler = new Handler();

    /**
     * Gives Picasso's BitmapTransform a target size equal to the default display in pixels. If
     * anything throws, such as a missing window service, it falls back to 720x1280 instead of
     * returning an empty point.
     */
    static Point getDisplaySize(Context context) {
        Point point = new Point();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(point);
        } catch (Throwable e) {
            point.x = 720;
            point.y = 1280;
        }
        Logging.e("point %s", point);
        return point;
    }

    /**
     * On OutOfMemoryError it retries once on a copy whose shorter side is 50 px. If the retry
     * fails for any reason, the result is null, which getPaletteColor turns into black.
     */
    public static Palette getPalette(Bitmap bitmap) {
        Palette palette = null;
        try {
            palette = Palette.generate(bitmap);
        } catch (OutOfMemoryError e) {
            try {
                bitmap = scaleBitmapDown(bitmap);
                palette = Palette.generate(bitmap);

            } catch (OutOfMemoryError es) {

            } catch (Throwable e1) {

            }
        }
        return palette;
    }

    public static int getPaletteColor(Palette palette) {
        if (palette != null) {
            return palette.getVibrantColor(Color.BLACK);
        } else
            return Color.BLACK;

    }

    /**
     * Builds the full-screen photo for a conversation. It does nothing when conv is null or has no
     * numbers. The view may be null, in which case nothing is loaded or started.
     */
    final void loadConvBackgroundTypePhoto(final Context context, final ImageView view, final Conv conv) {
        if (conv == null || conv.getListNumbers().size() < 1)
            return;


        if (view != null) {
            String path = "file://" + conv.getResolvedBackgroundUrl();

            if (conv.getResolvedBackgroundUrl().startsWith("http")) {
                path = conv.getResolvedBackgroundUrl();
                // Besides loading the remote address directly, this asks TaskService to download
                // it, keyed by the conversation number.
                Intent intent = new Intent(context, TaskService.class)
                        .setAction("DOWNLOAD_BACKGROUND")
                        .putExtra("_number", conv.getNumber())
                        .putExtra("EXTRA_URL", conv.getResolvedBackgroundUrl());

                context.startService(intent);

            }

            Point size = getDisplaySize(context);
            // noPlaceholder keeps whatever the view shows until the new bitmap arrives.
            Picasso.with(context).load(path).transform(new BitmapTransform(size.x, size.y)).noPlaceholder()
                    .into(view, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The view becomes visible only on success, so a failed load leaves
                            // its visibility unchanged.
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            Logging.e("Picasso load image fail");

                        }
                    });
            Logging.e("path background %s", path);
            // Runs right after the load is queued, not in the callback. It replaces any built-in
            // background resource set earlier by updateConvBackground with a transparent colour,
            // so it cannot show around or behind the photo.
            view.setBackgroundColor(0);

        }

    }


    /**
     * Preview version of loadConvBackgroundTypePhoto: the path and load are the same, but it
     * starts no download service and logs nothing on failure.
     */
    final void loadConvPhotoPreview(final Context context, final ImageView view, final Conv conv) {
        if (conv == null || conv.getListNumbers().size() < 1)
            return;


        if (view != null) {
            String path = conv.getResolvedBackgroundUrl().startsWith("http")
                    ? conv.getResolvedBackgroundUrl()
                    : "file://" + conv.getResolvedBackgroundUrl();
            Point size = getDisplaySize(context);

            Picasso.with(context).load(path).transform(new BitmapTransform(size.x, size.y)).noPlaceholder()
                    .into(view, new Callback() {
                        @Override
                        public void onSuccess() {
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {

                        }
                    });
            view.setBackgroundColor(0);

        }

    }

    /**
     * Group version of the photo loader. Alpha is reset to 1 because the built-in branch of
     * updateGroupBackground leaves the view at 0.75.
     */
    final void loadGroupBackgroundTypePhoto(final Context context, final ImageView view, final Group group) {
        if (group == null)
            return;

        if (view != null) {
            view.setAlpha(1f);

            String path = "file://" + group.backgroundUrl;
            if (group.backgroundUrl.startsWith("http")) {
                path = group.backgroundUrl;
                // The download key is "group," followed by the id, for example id 7 gives
                // "group,7". Conversation requests use the plain number instead.
                Intent intent = new Intent(context, TaskService.class)
                        .setAction("DOWNLOAD_BACKGROUND")
                        .putExtra("_number", "group," + group.id)
                        .putExtra("EXTRA_URL", group.backgroundUrl);
                context.startService(intent);
            }

            Point size = getDisplaySize(context);
            Picasso.with(context).load(path).transform(new BitmapTransform(size.x, size.y)).noPlaceholder().into(view, new Callback() {
                @Override
                public void onSuccess() {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    Logging.e("Picaso fail to load %s", group.backgroundUrl);
                }
            });
            view.setBackgroundColor(0);
        }
    }

    /**
     * Scales the bitmap so its shorter side becomes 50 px while keeping the aspect ratio, using
     * unfiltered scaling. For example, 400x300 gives a ratio of 50/300, about 0.1667, so the copy
     * is 67x50. Bitmaps whose shorter side is 50 px or less are returned as they are.
     */
    private static Bitmap scaleBitmapDown(Bitmap bitmap) {
        int maxDimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (maxDimension > 50) {
            float ratio = (float) 50 / maxDimension;
            return Bitmap.createScaledBitmap(bitmap,
                    Math.round(ratio * bitmap.getWidth()),
                    Math.round(ratio * bitmap.getHeight()), false);
        }
        return bitmap;
    }

    /**
     * Toolbar styling when there is no background. A palette colour of -1 is first replaced by the
     * theme's conversation toolbar colour. In not-fill mode, anything other than group id 3
     * (including conversations, which pass a null group) gets a line drawable, with a night
     * variant in night mode. Group id 3 uses its own colour. In fill mode, group id 3 uses
     * ivs_default_blue and everything else keeps the palette colour.
     */
    private void updateActionBarTypeNone(Toolbar toolbar, Group group, int paleteColor) {
        Context context = toolbar.getContext();
        boolean inNightMode = CONFIG.NIGHT_MODE.isInNightMode(context);
        boolean fillToolbarColor = CONFIG.isFillToolbarColor(context);
        Resources resources = context.getResources();

        int defaultBackgroundToolbarColor = fillToolbarColor
                ? resources.getColor(R.color.color_ab_bg_none_fill)
                : resources.getColor(R.color.color_ab_bg_none_not_fill);
        int backgroundResId = -1;
        if (paleteColor == -1) {
            paleteColor = ThemeUtil.getColor(context, R.attr.toolbar_background_color_convs);
        }
        int colorPrimaryDark = toolbar.getResources().getColor(ThemeUtil.getResId(context, R.attr.primary_dark_color));

        if (!fillToolbarColor) {

            if (group == null || group.id != 3) {
                paleteColor = colorPrimaryDark;

                backgroundResId = inNightMode
                        ? R.drawable.bg_line_ab_none_night
                        : R.drawable.bg_line_ab_none;
            } else {
                paleteColor = group.color;
                backgroundResId = -1;
            }
        } else {
            if (group != null && group.id == 3) {
                paleteColor = resources.getColor(R.color.ivs_default_blue);
                backgroundResId = -1;
            } else {
                backgroundResId = -1;

            }

        }
        // The night-mode adjustment is always applied, but its result is discarded when a drawable
        // was chosen above.
        paleteColor = CONFIG.NIGHT_MODE.getColorInNightMode(inNightMode, paleteColor);

        if (backgroundResId != -1) {
            toolbar.setBackgroundResource(backgroundResId);
        } else {
            toolbar.setBackgroundColor(paleteColor);
        }

    }

    /**
     * Photo-type toolbar: a group with inverter 1 gets tran_black. Null groups map to -1, so
     * conversations, like any other inverter value, get ColorUtil's photo colour for fill or
     * not-fill mode. The result is always set as a plain colour.
     */
    private void updateActionBarTypePhoto(Toolbar toolbar, Group group) {
        Context context = toolbar.getContext();
        boolean fillToolbarColor = CONFIG.isFillToolbarColor(context);

        int inverTer = group == null ? -1 : group.inverter;

        int backgroundToolbarColor;
        if (inverTer == 1) {
            backgroundToolbarColor = toolbar.getResources().getColor(R.color.tran_black);
        } else {
            backgroundToolbarColor = fillToolbarColor
                    ? ColorUtil.AB_BG_PHOTO_COLOR_FILL_COLOR
                    : ColorUtil.AB_BG_PHOTO_COLOR;

        }
        toolbar.setBackgroundColor(backgroundToolbarColor);

    }

    private void updateStatusBarTypePhoto(Toolbar toolbar, int paleteColor, SystemBarTintManager tintManager) {
        if (toolbar != null) {
            // The cast requires the toolbar background to be a ColorDrawable. That holds after
            // updateActionBarTypePhoto, because setBackgroundColor installs or reuses a
            // ColorDrawable.
            ColorDrawable colorDrawable = (ColorDrawable) toolbar.getBackground();
            int useColorAB = colorDrawable.getColor();
            int statusColor = ColorUtil.genStatusBarColor(paleteColor, useColorAB);
            if (tintManager != null)
                tintManager.setStatusBarTintColor(statusColor);
        }
    }

    /**
     * Preview background colour for a conversation. For no background it is the theme's primary
     * dark colour. Photo and built-in types both use the night preview colour in night mode,
     * otherwise ColorUtil.AB_BG_PHOTO_COLOR. A null conv yields -1.
     */
    public int getBackgroundDetect(Conv conv, Context context) {
        if (conv == null)
            return -1;

        int backGroundColor = -1;
        boolean inNightMode = CONFIG.NIGHT_MODE.isInNightMode(context);

        switch (conv.getResolvedBackgroundType()) {
            case -2:
                backGroundColor = context.getResources().getColor(ThemeUtil.getResId(context, R.attr.primary_dark_color));
                break;
            case -1:
                backGroundColor = inNightMode
                        ? context.getResources().getColor(R.color.background_preview_night)
                        : ColorUtil.AB_BG_PHOTO_COLOR;

                break;

            default:
                backGroundColor = inNightMode
                        ? context.getResources().getColor(R.color.background_preview_night)
                        : ColorUtil.AB_BG_PHOTO_COLOR;
                break;
        }
        return backGroundColor;
    }


    /**
     * Preview of a group background. No background hides the view, a photo loads with no download,
     * and a built-in index is set as the image. The built-in case catches OutOfMemoryError so that
     * it still shows the view and recycles the TypedArray.
     */
    public void loadGroupBackgroundReview(final Context context, final Group group, final ImageView view) {
        if (group == null)
            return;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Stops an older Picasso request from finishing later and overwriting the
                // background chosen now.
                Picasso.with(context).cancelRequest(view);

                switch (group.backgroundType) {
                    case -2:
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        break;
                    case -1:
                        if (view != null) {
                            String path = group.backgroundUrl.startsWith("http") ?
                                    group.backgroundUrl
                                    : "file://" + group.backgroundUrl;
                            Point size = getDisplaySize(context);

                            Picasso.with(context).load(path).transform(new BitmapTransform(size.x, size.y)).noPlaceholder().into(view, new Callback() {
                                @Override
                                public void onSuccess() {
                                    view.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError() {
                                    Logging.e("Picasso load image fail");
                                }
                            });


                        }
                        break;
                    default:
                        if (view != null) {
                            TypedArray res = context.getResources().obtainTypedArray(R.array.background);
                            try {
                                // If the index has no resource in the array, bg_0 is used. For
                                // example, with three entries, index 5 falls back to bg_0.
                                int bgResId = res.getResourceId(group.backgroundType, R.drawable.bg_0);
                                view.setImageResource(bgResId);
                            } catch (OutOfMemoryError e) {

                            }
                            view.setVisibility(View.VISIBLE);
                            res.recycle();
                        }
                        break;
                }


            }
        };
        mHandler.postDelayed(runnable, 0);

    }

    /**
     * Passes a null group, so the group-id branches in updateActionBarTypeNone never apply to
     * conversations. Photo and built-in types get the same photo-style toolbar.
     */
    public void updateConvActionBar(ConvToolbar toolbar, Conv conv) {
        if (toolbar != null && conv != null) {
            switch (conv.getResolvedBackgroundType()) {
                case -2:
                    updateActionBarTypeNone(toolbar, null, conv.getResolvedColor());
                    break;
                case -1:
                    updateActionBarTypePhoto(toolbar, null);
                    break;
                default:
                    updateActionBarTypePhoto(toolbar, null);
                    break;
            }
        }

    }


    /**
     * isReview chooses the preview path or the full screen path. For no background, preview hides
     * the view, while full screen clears both the image and the background. For built-in indexes,
     * preview sets the drawable as the image, while full screen clears the image and sets the
     * drawable as the view background.
     */
    public void updateConvBackground(final Context context, final Conv conv, final ImageView view, final boolean isReview) {
        if (conv == null || conv.getListNumbers().size() < 1)
            return;


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Picasso.with(context).cancelRequest(view);

                switch (conv.getResolvedBackgroundType()) {
                    case -2:
                        if (view != null) {
                            if (isReview) {
                                view.setVisibility(View.GONE);
                            } else {
                                view.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                                view.setBackgroundColor(0);
                            }

                        }
                        break;
                    case -1:
                        // The photo loaders repeat the null-conv and number checks and skip a null
                        // view themselves, which is why no view check is needed here.
                        if (isReview)
                            loadConvPhotoPreview(context, view, conv);
                        else
                            loadConvBackgroundTypePhoto(context, view, conv);

                        break;

                    default:
                        if (view != null) {
                            // Obtained once per run and recycled after whichever branch used it.
                            TypedArray res = context.getResources().obtainTypedArray(R.array.background);
                            if (isReview) {
                                view.setVisibility(View.VISIBLE);
                                try {
                                    int bgResId = res.getResourceId(conv.getResolvedBackgroundType(), R.drawable.bg_0);
                                    view.setImageResource(bgResId);
                                } catch (OutOfMemoryError e) {

                                }
                            } else {
                                view.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                                try {
                                    int bgResId = res.getResourceId(conv.getResolvedBackgroundType(), R.drawable.bg_0);
                                    view.setBackgroundResource(bgResId);
                                } catch (OutOfMemoryError e) {

                                }
                            }

                            res.recycle();
                        }
                        break;
                }


            }
        };
        mHandler.postDelayed(runnable, 0);

    }


    /**
     * Conversation status bar. With no background, fill mode uses the conversation's colour and
     * not-fill mode uses the theme's primary dark colour, both adjusted for night mode. Photo and
     * built-in types derive the tint from the palette colour and the toolbar's current colour, so
     * updateConvActionBar should have run first.
     */
    public void updateConvStatusBar(Toolbar toolbar, Conv conv, SystemBarTintManager tintManager) {
        if (toolbar != null && conv != null) {
            Context context = toolbar.getContext();
            Resources resources = context.getResources();
            boolean inNightMode = CONFIG.NIGHT_MODE.isInNightMode(context);
            boolean fillToolbarColor = CONFIG.isFillToolbarColor(context);

            switch (conv.getResolvedBackgroundType()) {
                case -2:
                    int defaultBackgroundToolbarColor = fillToolbarColor
                            ? resources.getColor(R.color.color_ab_bg_none_fill)
                            : resources.getColor(R.color.color_ab_bg_none_not_fill);
                    int color = CONFIG.NIGHT_MODE.getColorInNightMode(inNightMode, fillToolbarColor ? conv.getResolvedColor() : resources.getColor(ThemeUtil.getResId(context, R.attr.primary_dark_color)));
                    // A result of -1 falls back to the theme's conversation toolbar colour. This
                    // branch calls tintManager without a null check, so a non-null tintManager is
                    // required here.
                    tintManager.setStatusBarTintColor(color != -1 ? color : ThemeUtil.getColor(context, R.attr.toolbar_background_color_convs));
                    break;
                case -1:
                    updateStatusBarTypePhoto(toolbar, conv.getResolvedPaleteteColor(), tintManager);
                    break;
                default:
                    updateStatusBarTypePhoto(toolbar, conv.getResolvedPaleteteColor(), tintManager);
                    break;
            }

        }
    }

    /**
     * Group counterpart of updateConvActionBar. It passes the group and its stored colour, so the
     * id-3 rules in updateActionBarTypeNone apply.
     */
    public void updateGroupActionBar(Toolbar toolbar, Group group) {
        if (toolbar != null && group != null) {
            switch (group.backgroundType) {
                case -2:
                    updateActionBarTypeNone(toolbar, group, group.color);
                    break;
                case -1:
                    updateActionBarTypePhoto(toolbar, group);
                    break;
                default:
                    updateActionBarTypePhoto(toolbar, group);
                    break;
            }
        }
    }

    /**
     * Full-screen group background. No background fills the view with the opaque primary dark
     * colour, and a photo goes through loadGroupBackgroundTypePhoto. A built-in index is set as
     * the view background behind a transparent image.
     */
    public void updateGroupBackground(final Context context, final Group group, final ImageView view) {
        if (group == null)
            return;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Picasso.with(context).cancelRequest(view);

                switch (group.backgroundType) {
                    case -2:
                        if (view != null) {
                            view.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                            int bgColor = context.getResources().getColor(ThemeUtil.getResId(context, R.attr.primary_dark_color));
                            view.setBackgroundColor(bgColor);
                            view.setAlpha(1f);
                        }
                        break;
                    case -1:
                        loadGroupBackgroundTypePhoto(context, view, group);
                        break;
                    default:
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                            view.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

                            TypedArray res = context.getResources().obtainTypedArray(R.array.background);
                            try {
                                int bgResId = res.getResourceId(group.backgroundType, R.drawable.bg_0);
                                view.setBackgroundResource(bgResId);
                            } catch (OutOfMemoryError e) {

                            }
                            // This alpha stays set until the no-background branch or the photo
                            // loader resets it to 1.
                            view.setAlpha(0.75f);
                            res.recycle();
                        }
                        break;
                }


            }
        };
        mHandler.postDelayed(runnable, 0);


    }

    /**
     * Group status bar, following the same rules as the toolbar colour in updateActionBarTypeNone.
     * With no background it starts from the primary dark colour. In not-fill mode only group id 3
     * switches to its own colour. In fill mode the group colour is used, except group id 3, which
     * gets ivs_default_blue. Photo and built-in types use the stored palette colour with the
     * toolbar colour.
     */
    public void updateGroupStatusBar(Toolbar toolbar, Group group, SystemBarTintManager tintManager) {
        if (toolbar != null && group != null) {
            Context context = toolbar.getContext();
            boolean inNightMode = CONFIG.NIGHT_MODE.isInNightMode(context);
            boolean fillToolbarColor = CONFIG.isFillToolbarColor(context);

            Resources resources = context.getResources();
            switch (group.backgroundType) {
                case -2:
                    int colorPrimaryDark = toolbar.getResources().getColor(ThemeUtil.getResId(context, R.attr.primary_dark_color));

                    int defaultBackgroundToolbarColor = fillToolbarColor
                            ? resources.getColor(R.color.color_ab_bg_none_fill)
                            : resources.getColor(R.color.color_ab_bg_none_not_fill);

                    if (!fillToolbarColor) {
                        if (group.id == 3) {
                            colorPrimaryDark = group.color;
                        }
                    } else {
                        colorPrimaryDark = group.color;

                        if (group.id == 3) {
                            colorPrimaryDark = resources.getColor(R.color.ivs_default_blue);
                        }

                    }
                    // As in the conversation version, this branch calls tintManager directly, so
                    // the caller must supply one.
                    tintManager.setStatusBarTintColor(CONFIG.NIGHT_MODE.getColorInNightMode(inNightMode, colorPrimaryDark));
                    break;
                case -1:
                    updateStatusBarTypePhoto(toolbar, group.paletteColor, tintManager);
                    break;
                default:
                    updateStatusBarTypePhoto(toolbar, group.paletteColor, tintManager);
                    break;
            }

        }
    }


}
