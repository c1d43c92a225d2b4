package com.mivavan.smsplus.font;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.LayoutInflater.Factory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivavan.smsplus.util.CONFIG;

/**
 * This is used as the main point to decorate Font to views
 *
 */
public class FontFactory implements LayoutInflater.Factory2 {
    /**
     * List of all packages to find {@link LayoutInflater#createView(String, String, AttributeSet)}
     */
    private final static String[] classPrefixes = {"android.widget."};
    private final static Handler handler = new Handler();
    private static FontFactory instance;
    private Typeface cacheTf = null; // Cache for fast access

    private boolean loadedTf = false; // typeface is loaded once until reset()

    private FontFactory() {

    }

    private void applyFont(Context context, View root, Font font) {
        if (root instanceof ViewGroup) {
            int childCount = ((ViewGroup) root).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                applyFont(context, child, font); // recurse
            }
        } else {
            // to do with this view
            setFontFamily(root, context, font);
        }
    }

    /**
     * Try to create a view with a specific class name, returning null on failure.
     *
     * @param name
     * @param prefix in case {@link #classPrefixes} present, this is the prefix to complete object name
     * @param context
     * @param attrs
     * @return
     */
    private static View create(String name, String prefix, Context context, AttributeSet attrs) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.createView(name, prefix, attrs);
        } catch (Throwable e) {

        }

        return null;
    }

    /**
     * Bind this to a target activity, so at this time, we listen and get all {@link #onCreateView(String, Context, AttributeSet)}
     *
     * @param activity
     */
    public static void attach(Activity activity) {
        attach(activity.getLayoutInflater());
    }

    /**
     * Bind this to a target inflater, so at this time, we listen and get all {@link #onCreateView(String, Context, AttributeSet)}
     *
     * @param inflater
     */
    public static void attach(LayoutInflater inflater) {
        try {
            Factory f2 = inflater.getFactory2();
            Factory f = inflater.getFactory();

            if (!(f2 instanceof FontFactory) && !(f instanceof FontFactory)) {
                inflater.setFactory2(getInstance());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private View createView(String name, Context context, AttributeSet attrs) {
        View created = null;
        Font font = CONFIG.getFont(context);
        if (name.contains(".")) {
            // absolute class name
            created = create(name, null, context, attrs);
        }

        // Try to loop through all possible packages (hoping that using of
        // short class name).
        // Short class name does not contain ".". Even custom view should use
        // full name too
        if (created == null) {
            for (String prefix : classPrefixes) {
                created = create(name, prefix, context, attrs);

                if (created != null) {
                    // finish at first creation
                    break;
                }
            }
        }

        created = setFontFamily(created, context, font);

        return created;

    }

    public static FontFactory getInstance() {
        if (instance == null) {
            instance = new FontFactory();
        }

        return instance;
    }

    private Typeface loadTypeface(Context context, Font font) {
        if (!loadedTf) {
            loadedTf = true;
            reloadTypeFace(context, font);
        }
        return cacheTf;
    }

    public void applyFont(Context context, View root) {
        if (root != null) {
            final Font font = CONFIG.getFont(context);
            applyFont(context, root, font);
        }
    }

    public Typeface getCacheTypeFace() {
        return cacheTf;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return createView(name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return createView(name, context, attrs);
    }

    public Typeface reloadTypeFace(Context context, Font font) {
        cacheTf = null;

        try {
            if (font.type == 1) {
                // system font
                cacheTf = Typeface.create(font.name, Typeface.NORMAL);
            } else if (font.type == 2) {
                // font file
                cacheTf = Typeface.createFromFile(font.cache);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return cacheTf;
    }

    public void reset() {
        cacheTf = null;
        loadedTf = false;
    }

    /**
     * Apply the typeface to the given view, as well as the resolving fontScale.
     */
    public View setFontFamily(View view, Context context, Font font) {
        if (view instanceof TextView) {
            if (!view.isInEditMode()) {
                final TextView textView = (TextView) view;
                final float originalTextSize = textView.getTextSize();
                final Typeface typeface = font.type == 0 ? null : loadTypeface(context, font);
                if (typeface != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            textView.setTypeface(typeface);
                        }
                    });
                }
                // apply the scale here
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize * font.fontScale);
            }
        }

        return view;
    }
}
