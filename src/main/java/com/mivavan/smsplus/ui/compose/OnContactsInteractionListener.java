/*
 * Callback that receives either a single chosen conversation item or a whole group of them.
 */
package com.mivavan.smsplus.ui.compose;

import com.mivavan.smsplus.model.ConvItem;

import java.util.ArrayList;

public interface OnContactsInteractionListener {
    public void onContactSelected(ConvItem convItem);

    public void onGroupContactSelected(ArrayList<ConvItem> convItems);
}
