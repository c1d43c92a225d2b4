/*
 * Shows a list of Emojicon in a grid whose columns fit a fixed emoji width, each cell an inflated
 * EmojiconTextView holding the emoji's text. The grid listens to its own item clicks: each clicked
 * emoji is pushed onto the shared recents list before the optional listener hears of it.
 * setEmojicons replaces the adapter, so nothing shows until it is called.
 */
package com.mivavan.smsplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.view.emojicon.EmojiconRecentsManager;
import com.mivavan.smsplus.view.emojicon.EmojiconTextView;
import com.mivavan.smsplus.view.emojicon.emoji.Emojicon;

import java.util.List;

/**
 * A grid of emoji. A tap adds the emoji to the recents and hands it to the listener.
 */
public class EmojiconGridView extends GridView implements AdapterView.OnItemClickListener {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    private OnEmojiconClickedListener mListener;

    public EmojiconGridView(Context context) {
        this(context, null);
    }

    public EmojiconGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(AUTO_FIT);
        // With AUTO_FIT and a fixed column width, the column count follows the grid's width.
        setColumnWidth(context.getResources().getDimensionPixelSize(R.dimen.emojicon_size));
        setOnItemClickListener(this);
    }

    public void setEmojicons(List<Emojicon> emojicons) {
        // Resource id 0 is never used, because getView is overridden and inflates each cell
        // itself.
        setAdapter(new ArrayAdapter<Emojicon>(getContext(), 0, emojicons) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled view is reused as is; the cast holds because every view handed back
                // came from this adapter.
                EmojiconTextView text = view != null ? (EmojiconTextView) view
                        : (EmojiconTextView) LayoutInflater.from(getContext()).inflate(R.layout.emojicon_item, parent, false);
                text.setText(getItem(position).getEmoji());
                return text;
            }
        });
    }

    public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Emojicon emojicon = (Emojicon) parent.getItemAtPosition(position);
        // The recents are updated even when no listener is set.
        EmojiconRecentsManager.getInstance(getContext()).push(emojicon);
        if (mListener != null) {
            mListener.onEmojiconClicked(emojicon);
        }
    }
}
