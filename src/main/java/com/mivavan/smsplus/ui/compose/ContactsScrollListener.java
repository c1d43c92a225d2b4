/*
 * Reacts to scroll state changes of the fragment's contact list by pausing mAdapterAll's image
 * loading during a fling, resuming it in every other state, and asking a ComposeActivity host to
 * hide the keyboard.
 */
package com.mivavan.smsplus.ui.compose;

import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;

class ContactsScrollListener implements AbsListView.OnScrollListener {

    final ContactsListFragment fragment;

    ContactsScrollListener(ContactsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pause image loading while the list is flinging

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            fragment.mAdapterAll.pauseImageLoader(true);
        } else {
            fragment.mAdapterAll.pauseImageLoader(false);
        }

        // Runs on every state change, idle included; hosts that are not ComposeActivity are
        // skipped.
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof ComposeActivity) {
            ((ComposeActivity) activity).hideKeyBoardIfNeed();
        }
    }
}
