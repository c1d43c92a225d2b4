/*
 * Caches the pattern image and check-mark views of one grid cell and fills them from a
 * PatternItem. The constructor stores the holder as the root view's tag, which is how
 * PatternAdapter finds it again for a recycled view.
 */
package com.mivavan.smsplus.ui.bg;

import android.graphics.Shader;
import android.view.View;
import android.widget.ImageView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.view.PicassoImageView;
import com.squareup.picasso.Picasso;

class PatternViewHolder {
    final PatternAdapter adapter;
    PicassoImageView pattern;
    ImageView check;
    View root;

    public PatternViewHolder(PatternAdapter adapter, View root) {
        this.adapter = adapter;
        this.root = root;
        pattern = (PicassoImageView) root.findViewById(R.id.pattern);
        pattern.isSetBackground = true;
        // Repeat tile modes are set on both axes once per cell, because bind only loads the
        // resource.
        pattern.mTileModeX = Shader.TileMode.REPEAT;
        pattern.mTileModeY = Shader.TileMode.REPEAT;
        check = (ImageView) root.findViewById(R.id.check);
        this.root.setTag(this);
    }

    public void bind(PatternItem patternItem) {
        Picasso.with(adapter.getContext()).load(patternItem.patternResId).placeholder(R.drawable.op_header_bg_1).into(pattern);
        // INVISIBLE rather than GONE keeps the check mark's space, so the cell layout does not
        // shift between checked and unchecked items.
        check.setVisibility(patternItem.checked ? View.VISIBLE : View.INVISIBLE);
    }
}
