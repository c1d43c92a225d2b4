/*
 * Keeps one process-wide list of recent emoji, loaded once from private preferences where it is
 * stored as one string joined by a tilde. push reorders, trims to 40 entries and writes the whole
 * list back. The singleton holds the application context, not the caller's.
 */
package com.mivavan.smsplus.view.emojicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mivavan.smsplus.view.emojicon.emoji.Emojicon;

import java.util.ArrayList;

/**
 * The recently used emoji, most recent first, kept in the preferences.
 */
public class EmojiconRecentsManager extends ArrayList<Emojicon> {

    private static final String PREFS = "emojicon";
    private static final String KEY = "recent_emojis";
    private static final String SEPARATOR = "~";
    private static final int MAX = 40;

    private static EmojiconRecentsManager sInstance;
    private final Context mContext;

    private EmojiconRecentsManager(Context context) {
        mContext = context.getApplicationContext();
        String saved = getPrefs().getString(KEY, "");
        if (!TextUtils.isEmpty(saved)) {
            for (String emoji : saved.split(SEPARATOR)) {
                add(new Emojicon(emoji));
            }
        }
    }

    /**
     * Synchronised so that concurrent first calls build only one instance.
     */
    public static synchronized EmojiconRecentsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EmojiconRecentsManager(context);
        }
        return sInstance;
    }

    /**
     * Moves the emoji to the front, drops the oldest past the limit and saves the list.
     */
    public void push(Emojicon emojicon) {
        // Removal goes by Emojicon.equals, which compares text, so a repeated emoji moves to the
        // front instead of appearing twice.
        remove(emojicon);
        add(0, emojicon);
        // With 40 entries, pushing a new emoji makes 41 and drops the oldest.
        while (size() > MAX) {
            remove(size() - 1);
        }
        StringBuilder builder = new StringBuilder();
        for (Emojicon e : this) {
            if (builder.length() > 0) builder.append(SEPARATOR);
            builder.append(e.getEmoji());
        }
        // apply writes to disk asynchronously while the list in memory is already updated.
        getPrefs().edit().putString(KEY, builder.toString()).apply();
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
