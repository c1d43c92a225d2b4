/*
 * Shows the conversations of one Group, passed in the arguments, in a ListView. The adapter is
 * wrapped in a SwipeActionAdapter: swiping one way deletes a conversation and swiping the other
 * way calls it. A modal multi-choice action mode offers delete, block, notification on/off and
 * add-contact for the checked rows. Optional header rows shift list positions by one, which
 * getConvPostion corrects. Deletions first collect in mListDeleteItem, which updateCursor hides
 * from the list; they are sent to TaskService when the undo bar hides, or dropped on undo. A
 * HandlerThread loads avatars in the background, and a lock pattern screen gates locked groups.
 */
package com.mivavan.smsplus.ui.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Group.DataChanged;
import com.mivavan.smsplus.receiver.TaskService;
import com.mivavan.smsplus.style.ColorUtil;
import com.mivavan.smsplus.ui.BaseFragment;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.ui.conv.IntentUtils;
import com.mivavan.smsplus.ui.settings.WrapperActivity;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.CONFIG.APP_SCREEN_LOCK;
import com.mivavan.smsplus.util.CONFIG.CALL;
import com.mivavan.smsplus.util.CustomHandler;
import com.mivavan.smsplus.util.DialogUtils;
import com.mivavan.smsplus.util.FabricHelper;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.haibison.android.lockpattern.util.Settings;
import com.haibison.android.lockpattern.widget.LockPatternUtils;
import com.haibison.android.lockpattern.widget.LockPatternView;
import com.jensdriller.libs.undobar.UndoBar;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment is its own listener for the action mode, list multi-choice, item clicks, group data
 * changes and undo bar, so all those callbacks share the fields below.
 */
public class GroupFragment extends BaseFragment implements ActionMode.Callback,
        AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener,
        DataChanged, UndoBar.Listener {

    Context context;

    /**
     * Holds the conversation cursor; the list displays it through the swipe wrapper mAdapterTemp.
     */
    ConvAdapter mAdapter;
    TextView mEmptyView;
    ListView mListView;
    Group mGroup;
    protected Menu mActioModeMenu;
    private DbHelper mDb;
    /**
     * Conversations swiped or chosen for deletion but not yet sent to TaskService. updateCursor
     * leaves them out of the list, onUndo empties the list, and onHide and deleteNow send its
     * items for deletion.
     */
    ArrayList mListDeleteItem = new ArrayList();
    private UndoBar undobar;
    /**
     * Maps a conversation position (after the header offset) to its Conv for the current action
     * mode; clearSelection replaces it with a new empty map.
     */
    private HashMap mSelection = new HashMap();
    /**
     * Avatar thread and its handler are created in initAvatarLoader and the thread is quit in
     * onDestroy.
     */
    private HandlerThread mIconThread;
    private CustomHandler mIconHandler;
    private MenuItem mBlockMenuItem;
    private String textQuery;
    View mFeautreBackUpView;
    View mViewQuickReply;
    View mDefaultMessageAppView;
    private SwipeActionAdapter mAdapterTemp;
    private MenuItem mAddMenuItem;
    private ActionMode mActionMode;
    ShowcaseView showcaseView;
    /**
     * Set only when initPatternView inflates the stubs for a locked group; lock() and its
     * listeners read them.
     */
    View mPrePatternView, mPatternView;
    LockPatternView mLockPatternView;
    private MenuItem mNotificationOnMenuItem;
    private MenuItem mNotificationOffMenuItem;
    private SpannableStringBuilder mEmptyConfig;

    /**
     * Non-null between onCreateActionMode (or a check change) and onDestroyActionMode; the swipe
     * listener disables swipes while this holds.
     */
    final boolean actionModeOn() {
        return mActionMode != null;
    }

    /**
     * Posts icon loading onto the avatar thread and stores the result through mAdapter.cacheIcon;
     * once the thread has quit, requests are dropped. Throwables are caught inside so a failing
     * icon does not propagate out of the avatar thread.
     */
    final void addAvatarLoaderQueue(final Conv conv) {
        if (mIconThread.isAlive()) {
            mIconHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        Drawable icon = conv.getIconMain(getActivity(), mGroup.type);
                        mAdapter.cacheIcon(conv, icon);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

            });
        }
    }

    /**
     * With the API19 flag, and only for a null group or a type 0 group, this adds a header asking
     * the user to make the app the default SMS app while it is not. Once it is the default, it
     * removes that header, moves on to the backup header check and starts the data conversion
     * dialog. Each header check continues to the next only when its own header is not needed, so
     * one pass adds at most one of the three headers.
     */
    private void checkDefaultSMSApp() {
        if (SmsApp.API19) {
            if (mGroup != null && mGroup.type != 0)
                return;
            Activity activity = getActivity();
            if (activity != null) {
                if (!Util.isSmsDefault(activity)) {
                    if (mDefaultMessageAppView == null) {
                        mDefaultMessageAppView = LayoutInflater.from(activity).inflate(R.layout.holder_def_msg_app, null);
                        mListView.addHeaderView(mDefaultMessageAppView);
                    }
                } else {
                    if (mDefaultMessageAppView != null) {
                        mDefaultMessageAppView.setVisibility(View.GONE);
                        mListView.removeHeaderView(mDefaultMessageAppView);
                        mDefaultMessageAppView = null;
                    }
                    checkIsShowFeatureBackUp();
                    Util.startDialogConvertData(activity);
                }
            }
        }
    }


    /**
     * Applies to group ids 2 and 3. empty is true when the group has stored entries: numbers for
     * id 2, spam keys for id 3. In that case the plain not-found text is shown; otherwise the
     * add-number prompt built by setEmptySpan is used, if it exists.
     */
    private void checkGroupNumberList() {
        if(mGroup != null) {
            long id = mGroup.id;
            if (id == 3L || id == 2L) {
                boolean empty = mDb.getNumbers(id).size() > 0;
                if(id == 3L) {
                    // For id 3 the number count above is overridden by the spam key count.
                    empty = mDb.getSpamKeys().size() > 0;
                }
                if(mEmptyView != null)
                if(empty) {
                    mEmptyView.setText(getString(R.string.TXT_NOT_FOUND));
                } else if(mEmptyConfig != null){
                    mEmptyView.setText(mEmptyConfig);
                }
            }
        }
    }

    /**
     * Adds the backup/restore header while CONFIG says to show it. Otherwise it removes the header
     * and goes on to the quick-reply header check.
     */
    private void checkIsShowFeatureBackUp() {
        Activity activity = getActivity();
        if (activity != null) {
            if (CONFIG.isShowFeatureBackupRestore(activity)) {
                if (mFeautreBackUpView == null) {
                    mFeautreBackUpView = LayoutInflater.from(activity).inflate(R.layout.holder_feature_backup_restore, null);
                    mListView.addHeaderView(mFeautreBackUpView);
                }
            } else {
                if (mFeautreBackUpView != null) {
                    mFeautreBackUpView.setVisibility(View.GONE);
                    mListView.removeHeaderView(mFeautreBackUpView);
                    mFeautreBackUpView = null;
                }
                checkShowQuickReplyView();
            }
        }
    }

    /**
     * For group id 2 with a non-zero timeout, this compares the milliseconds since the stored
     * last-visible stamp against the timeout. Example with timeout 60000: last seen 30000 ms ago
     * refreshes the stamp and stays unlocked; last seen 90000 ms ago refreshes the stamp, sets
     * mLock and calls lock(). A stamp of 0 is only initialised. Returns true only when it
     * relocked.
     */
    private boolean checkSceretTimeout() {
        if (mGroup != null && mGroup.id == 2L) {
            Activity activity = getActivity();
            if (activity != null) {
                int secretTimeout = CONFIG.getSecretTimeout(activity);
                long lastVisibleSecretScreen = CONFIG.getLastVisibleSecretScreen(activity);
                if (secretTimeout != 0) {
                    if (lastVisibleSecretScreen == 0) {
                        CONFIG.setLastVisibleSecretScreen(activity, System.currentTimeMillis());
                    } else {
                        if (System.currentTimeMillis() - CONFIG.getLastVisibleSecretScreen(activity) < secretTimeout) {
                            CONFIG.setLastVisibleSecretScreen(activity, System.currentTimeMillis());
                        } else {
                            // The stamp is reset before locking, so the next resume measures from
                            // this moment.
                            CONFIG.setLastVisibleSecretScreen(activity, System.currentTimeMillis());
                            mGroup.mLock = true;
                            activity.invalidateOptionsMenu();
                            lock();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * For a null or type 0 group, shows a header requesting the popup permission while the
     * quick-reply setting is on and the permission is missing. Its cancel button turns the setting
     * off and reruns this method, which then removes the header.
     */
    final void checkShowQuickReplyView() {
        if (mGroup == null || mGroup.type == 0) {
            Activity activity = getActivity();
            if (activity != null) {
                if (CONFIG.getShowQuickReplyView(activity) && !Util.checkShowPopupPermission(activity)) {
                    if (mViewQuickReply == null) {
                        mViewQuickReply = LayoutInflater.from(activity).inflate(R.layout.holder_request_quick_reply, null);
                        mViewQuickReply.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CONFIG.setShowQuickReplyView(getActivity(), false);
                                checkShowQuickReplyView();
                            }
                        });
                        mListView.addHeaderView(mViewQuickReply);
                    }
                } else {
                    if (mViewQuickReply != null) {
                        mViewQuickReply.setVisibility(View.GONE);
                        mListView.removeHeaderView(mViewQuickReply);
                        mViewQuickReply = null;
                    }
                }
            }
        }
    }

    /**
     * Sends the conversation ids and group id to TaskService with action ACTION_DELETE_THREADS;
     * the deletion runs in the service. Does nothing when context is null.
     */
    private void deleteIThread(ArrayList listDeleteItem) {
        if (context != null) {
            Bundle args = new Bundle();
            args.putLongArray("convs_id", getArrayLongId(listDeleteItem));
            args.putLong("EXTRA_GROUP_ID", mGroup.id);
            Intent intent = new Intent(context, TaskService.class);
            intent.putExtras(args);
            intent.setAction("com.rootuninstaller.ACTION_DELETE_THREADS");
            context.startService(intent);
        }
    }

    /**
     * Every element must be a Conv; any other type throws ClassCastException.
     */
    private long[] getArrayLongId(ArrayList listDeleteItem) {
        long[] res = new long[listDeleteItem.size()];
        for (int i = 0; i < listDeleteItem.size(); i++) {
            res[i] = ((Conv) listDeleteItem.get(i)).id;
        }
        return res;
    }

    /**
     * Returns the display label of the first checked conversation whose lookup succeeds. Returns
     * an empty string if none is checked or every lookup throws. getCheckedItemPositions can hold
     * entries with value false, hence the valueAt test.
     */
    private String getBlockDisplay() {
        SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
        int count = checkedItemPositions.size();
        for (int i = 0; i < count; i++) {
            if (checkedItemPositions.valueAt(i)) {
                int convPostion = getConvPostion(checkedItemPositions.keyAt(i));
                try {
                    return mGroup.getConversation(getActivity(), convPostion).getDisplayLabel(context);
                } catch (Throwable e) {
                    Logging.e(e);
                }
            }
        }
        return "";
    }

    /**
     * Example: with any header present, list position 3 maps to conversation 2; with none, 3 stays
     * 3. The offset is one whichever of the three headers are set.
     */
    final int getConvPostion(int i) {
        // A header view, if present, takes list position 0
        if (mDefaultMessageAppView == null && mFeautreBackUpView == null && mViewQuickReply == null) {
            return i;
        }
        return i - 1;
    }

    /**
     * Acts on the first checked conversation only: the break leaves the loop after one attempt,
     * whether it succeeded or failed. The action mode is ended before CONFIG.addContact runs.
     */
    private void handleAddContact() {
        SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
        int count = checkedItemPositions.size();
        for (int i = 0; i < count; i++) {
            if (!checkedItemPositions.valueAt(i)) continue;
            int convPostion = getConvPostion(checkedItemPositions.keyAt(i));
            try {
                Conv conv = mGroup.getConversation(context, convPostion);
                releaseActionMode();
                CONFIG.addContact(context, conv);
            } catch (Throwable e) {
                Toast.makeText(context, R.string.TXT_HAS_ERROR, Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

    /**
     * If the app is not the default SMS app, the user is sent to change it and nothing is blocked.
     * Otherwise a confirm dialog opens for the first checked conversation. OK blocks its number,
     * reloads the list, removes the number from SmsApp's info map and ends the action mode.
     */
    private void handleBlock() {
        boolean isSmsDefault = Util.isSmsDefault(context);
        if (!isSmsDefault) {
            Util.startActivityChangeDefault(context);
        } else {
            Activity activity = getActivity();
            SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
            int count = checkedItemPositions.size();
            for (int i = 0; i < count; i++) {
                if (checkedItemPositions.valueAt(i)) {
                    int convPostion = getConvPostion(checkedItemPositions.keyAt(i));
                    try {
                        final Conv conv = mGroup.getConversation(context, convPostion);
                        String blockDisplay = conv.getDisplayLabel(context);
                        final DialogFragment fragmentDialog = DialogUtils.getFragmentDialog(getString(R.string.TXT_BLOCK_NUMBER) + " " + blockDisplay, getString(R.string.TXT_BLOCK_DES), getString(android.R.string.ok), getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            CONFIG.blockConv(context, conv, conv.getNumber());
                                            refreshItemConv();
                                            SmsApp.clearInfoMap(conv.getNumber());
                                            releaseActionMode();
                                            break;
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        });
                        if (activity != null && !activity.isFinishing()) {
                            fragmentDialog.show(getFragmentManager(), null);
                        }
                        // Returns after the first conversation whose lookup succeeds, so only one
                        // dialog opens however many rows are checked. A failed lookup moves on to
                        // the next checked row.
                        return;
                    } catch (Throwable e) {
                        Logging.e(e);
                    }
                }
            }
        }
    }

    /**
     * Walks the checked positions from last to first and adds each Conv to the pending list once.
     * The undo bar then reloads the list without those items; nothing is deleted until the bar
     * hides.
     */
    private void handleDelete() {
        SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
        int count = checkedItemPositions.size() - 1;
        for (int i = count; i >= 0; i--) {
            if (checkedItemPositions.valueAt(i)) {
                int convPostion = getConvPostion(checkedItemPositions.keyAt(i));
                try {
                    Conv conv = mGroup.getConversation(getActivity(), convPostion);
                    if (!mListDeleteItem.contains(conv)) {
                        mListDeleteItem.add(conv);
                    }
                } catch (Throwable e) {
                    Logging.e(e);
                }
            }
        }
        showUndoBar();
        releaseActionMode();
    }

    /**
     * At position 0, a header row runs its own action instead of opening a conversation. The
     * checks go in order, so the first non-null header wins. Other positions are mapped past the
     * header and open ConvActivity with the group, conversation, thread id, search text and any
     * share intent from the arguments.
     */
    private void handleItemClick(int i) {
        if (mDefaultMessageAppView != null && i == 0) {
            Util.startActivityChangeDefault(getActivity());
            return;
        } else if (mFeautreBackUpView != null && i == 0) {
            CONFIG.setIsShowFeatureBackupRestore(getActivity(), false);
            WrapperActivity.start(getActivity(), 5);
            return;
        } else if (mViewQuickReply != null && i == 0) {
            CONFIG.setShowQuickReplyView(getActivity(), false);
            Util.startSystemWindowPermissionIntent(getActivity(), 41);
            return;
        }
        try {
            i = getConvPostion(i);
            Conv item = mGroup.getConversation(context, i);
            Intent intent = new Intent(getActivity(), ConvActivity.class);
            intent.putExtra("mGroup", mGroup);
            intent.putExtra("conv", item);
            intent.putExtra("_id", item.threadId);
            intent.putExtra("EXTRA_TEXT_SEARCH", textQuery);
            // The cast selects the Parcelable overload of putExtra; a missing share intent is
            // stored as null.
            intent.putExtra("_extra_share_intent", (Parcelable) getArguments().getParcelable("_extra_share_intent"));
            IntentUtils.startPreviewActivityFromFragment(this, intent, 0);
            if (!TextUtils.isEmpty(textQuery)) {
                Util.setAnalyticSearchText(getActivity(), textQuery);
            }
        } catch (Throwable e1) {
            Toast.makeText(context, R.string.TXT_HAS_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cache keys are collected on the UI thread from the checked rows. In ActionModeAsync's
     * background step, each key is looked up in CacheConv, and the notification flag is set both
     * on the Conv and in CONFIG; keys with no cached Conv are skipped. Afterwards ActionModeAsync
     * reloads the list and ends the action mode.
     */
    private void handleToggleNotification(final boolean toggleNotification) {
        final ArrayList<String> cacheKeys = new ArrayList<>();
        SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
        // getCheckedItemPositions returns null when the list has no choice mode; that counts as
        // zero checked rows.
        int count = checkedItemPositions == null ? 0 : checkedItemPositions.size();
        for (int i = 0; i < count; i++) {
            if (checkedItemPositions.valueAt(i)) {
                int key = checkedItemPositions.keyAt(i);
                int position = getConvPostion(key);
                long itemId = mAdapter.getItemId(position);
                cacheKeys.add(mGroup.getKeyCache(itemId));
            }
        }
        new ActionModeAsync(this) {
            @Override
            protected Object doInBackground(Object[] objects) {
                for (String cacheKey : cacheKeys) {
                    Conv conv = CacheConv.getInstance(getActivity()).get(cacheKey);
                    if (conv != null) {
                        conv.setNotification(toggleNotification);
                        CONFIG.toggleNotification(context, conv, toggleNotification);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Starts the avatar thread and queues an icon load for every conversation already cached. It
     * then registers a CacheConv listener, so each later update redraws the row if visible and
     * queues that conversation's icon. The handler must exist before addAvatarLoaderQueue runs,
     * hence the order.
     */
    private void initAvatarLoader() {
        mIconThread = new HandlerThread("AvatarThread");
        mIconThread.start();
        mIconHandler = new CustomHandler(mIconThread.getLooper());
        CacheConv cacheConv = CacheConv.getInstance(getActivity());
        Collection allConversation = cacheConv.getConversationList();
        if (allConversation != null) {
            try {
                // Iterates through an unmodifiable view; if iteration throws, the error is
                // reported and the remaining conversations are not queued.
                Collection<Conv> unmodifiableCollection = Collections.unmodifiableCollection(allConversation);
                for (Conv conv : unmodifiableCollection) {
                    addAvatarLoaderQueue(conv);
                }
            } catch (Throwable e) {
                FabricHelper.report(this, "initAvatarLoader", e);
            }
        }
        cacheConv.setOnUpdate(new CacheConv.OnUpdate() {

            @Override
            public void update(Conv conv, int position) {
                updateAdapter(position);
                addAvatarLoaderQueue(conv);
            }

        });
    }

    /**
     * For a locked group, inflates the secret and pattern stubs. If APP_SCREEN_LOCK.hasLockApp is
     * true and mLock is set, it unlocks at once: it refreshes the last-visible stamp, clears
     * mLock, restores the new-item button and hides both pattern views. Otherwise it falls through
     * to lock().
     */
    private void initPatternView(View view) {
        if (mGroup.isLocked()) {
            ((ViewStub) view.findViewById(R.id.holder_view_secret)).inflate();
            ((ViewStub) view.findViewById(R.id.holder_view_pattern)).inflate();

            mPrePatternView = view.findViewById(R.id.main_holder_guide_create);
            mPatternView = view.findViewById(R.id.main_holder_view_pattern);
            mLockPatternView = (LockPatternView) view.findViewById(R.id.locker);

            // The pattern pad starts hidden; a tap on the secret text in lock() reveals it.
            mPatternView.setVisibility(View.GONE);
            final Activity activity = getActivity();
            if (APP_SCREEN_LOCK.hasLockApp(context) && mGroup.mLock) {
                CONFIG.setLastVisibleSecretScreen(activity, System.currentTimeMillis());
                mPatternView.setVisibility(View.GONE);
                mGroup.mLock = false;
                getActivity().invalidateOptionsMenu();
                mHandler.removeCallbacks(null);
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showButtonNewItem();
                }
                mLockPatternView.enableInput();
                mPrePatternView.setVisibility(View.GONE);
                return;
            }
        }
        lock();
    }

    /**
     * Shows the pattern screen only when the group is lockable and currently flagged locked;
     * otherwise it just hides the pre-pattern view. When Settings.Security.hasPattern(getBase()) is false, pattern
     * creation starts instead of the guide, both here and on tapping the secret text.
     */
    private void lock() {
        if (mGroup != null && mGroup.isLocked() && mGroup.mLock) {
            mPrePatternView.setVisibility(View.VISIBLE);
            // Hides the list and empty view while locked; setVisibleListView posts the change to
            // the list's queue.
            setVisibleListView(View.INVISIBLE);
            mGroup.mLock = true;
            final Activity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).hideButtonNewItem();
            }

            if (!Settings.Security.hasPattern(getBase())) {
                CONFIG.startCreatePattern(this);
            } else {
                startGuild();
            }

            // The secret text takes the group's body color and font. Tapping it closes any
            // showcase, then shows the pattern pad, or starts pattern creation when no pattern is
            // stored.
            TextView textSecret = (TextView) mPrePatternView.findViewById(R.id.txt_secret_view);
            textSecret.setTextColor(mGroup.getBodyColor());
            textSecret.setTypeface(getBase().getFontFact());
            textSecret.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (showcaseView != null && showcaseView.isShowing())
                        showcaseView.hide();

                    if (Settings.Security.hasPattern(getBase())) {
                        mPatternView.setVisibility(View.VISIBLE);
                        mLockPatternView.enableInput();
                        mPrePatternView.setVisibility(View.GONE);
                    } else {
                        CONFIG.startCreatePattern(GroupFragment.this);
                    }

                }
            });
            mLockPatternView.setInProgressColor(mGroup.getColor(getResources().getColor(R.color.gnt_blue)));
            mLockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {

                @Override
                public void onPatternStart() {
                    mHandler.removeCallbacks(mWrongPatternRunnable);
                }

                @Override
                public void onPatternCleared() {
                }

                @Override
                public void onPatternCellAdded(List<LockPatternView.Cell> list) {
                }

                // Compares the stored pattern with LockPatternUtils.patternToSha1 of the drawn
                // cells; with no stored pattern, the result is a mismatch. A match hides the pad,
                // shows the list, clears mLock and refreshes the options menu. A mismatch shows
                // the Wrong display and clears the pad after 600 ms via mWrongPatternRunnable,
                // which onPatternStart cancels if drawing starts again first.
                @Override
                public void onPatternDetected(List<LockPatternView.Cell> list) {
                    char[] pwd = Settings.Security.getPattern(getActivity());

                    boolean patternMatcher = pwd != null ? Arrays.equals(pwd, LockPatternUtils.patternToSha1(list).toCharArray()) : false;
                    if (patternMatcher) {
                        mPatternView.setVisibility(View.GONE);
                        setVisibleListView(View.VISIBLE);
                        mLockPatternView.clearPattern();
                        mGroup.mLock = false;
                        getActivity().invalidateOptionsMenu();
                        mHandler.removeCallbacks(null);
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).showButtonNewItem();
                        }
                    } else {
                        mGroup.mLock = true;
                        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        mHandler.postDelayed(mWrongPatternRunnable, 600);
                    }
                }
            });

        } else {
            // Not locked: only the prompt view is hidden, and it is null when the stubs were never
            // inflated.
            if (mPrePatternView != null) mPrePatternView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the old cursor and empties the group's conversation list. It then rebuilds the cursor
     * through updateCursor, which leaves out pending deletions and applies the search text.
     * Finally it swaps the cursor into the adapter and recomputes the date-header setting before
     * redrawing. ActionModeAsync calls this from both of its finish callbacks.
     */
    final void refreshItemConv() {
        DbHelper.tryClose(mAdapter.getCursor());
        mGroup.getConversations().clear();
        updateCursor();
        mAdapter.changeCursor(mGroup.mCursor);
        updateDateAdapter(false);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the no-conversation text followed by a space, then the add-number text. The span
     * covers exactly that trailing space, so the icon resource replaces it: for a first part of
     * length n, the span runs from n-1 to n. The result is kept in mEmptyConfig for
     * checkGroupNumberList. Returns false when the icon id is 0 or a view or context is missing.
     */
    private boolean setEmptySpan(int icListNumber) {
        try {
            if (context != null && mEmptyView != null && icListNumber != 0) {
                mEmptyConfig = new SpannableStringBuilder();
                mEmptyConfig.append(getString(R.string.STUFF_NO_CONVERSATION))
                        .append(" ");
                ImageSpan span = new ImageSpan(context, icListNumber);
                mEmptyConfig.setSpan(
                        span,
                        mEmptyConfig.length() - 1,
                        mEmptyConfig.length(), 0);
                mEmptyConfig.append(getString(R.string.TXT_ADD_NEW_NUMBER));
                mEmptyView.setText(mEmptyConfig);
                return true;
            }
        } catch (Throwable e) {
            FabricHelper.report(this,"setEmptySpan",e);
        }
        return false;
    }

    /**
     * Runs on the UI thread through the list's queue. With VISIBLE, the empty view is shown only
     * when the list has no rows, and header rows count as rows. Any other value hides the list and
     * the empty view together.
     */
    final void setVisibleListView(final int visiblity) {
        mListView.post(new Runnable() {

            @Override
            public void run() {
                mListView.setVisibility(visiblity);
                if (visiblity == View.VISIBLE) {
                    if (mListView.getCount() == 0) {
                        mEmptyView.setVisibility(visiblity);
                    }
                } else {
                    mEmptyView.setVisibility(visiblity);
                }

            }
        });
    }

    /**
     * Returns false when more than one row is selected, or when the selected conversation has
     * several numbers or a number already in the contact book. With nothing selected it returns
     * true.
     */
    private boolean shouldShowAddIcon() {
        if (getSelectionCount() > 1) {
            return false;
        }
        Iterator<Integer> it = mSelection.keySet().iterator();
        while (it.hasNext()) {
            Integer next = it.next();
            Conv c = (Conv) mSelection.get(next);
            if (c != null) {
                ArrayList<ConvItem> listNumber = c.getListNumbers();
                if (listNumber.size() > 1) {
                    return false;
                }
                Iterator<ConvItem> it1 = listNumber.iterator();
                while (it1.hasNext()) {
                    ConvItem item = it1.next();
                    if (item.inContactBook) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns false for group type 2, for more than one selected row, or when a selected
     * conversation has several numbers.
     */
    private boolean shouldShowBlockIcon() {
        if (mGroup.type == 2) {
            return false;
        }

        if (getSelectionCount() > 1) {
            return false;
        }
        Iterator<Integer> it = mSelection.keySet().iterator();
        while (it.hasNext()) {
            Integer next = it.next();
            Conv c = (Conv) mSelection.get(next);
            if (c != null) {
                ArrayList<ConvItem> listNumber = c.getListNumbers();
                if (listNumber.size() > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True if any number of any selected conversation has notifications on. A mixed selection can
     * therefore show the on and off items together.
     */
    private boolean shouldShowOffNotificationIcon() {
        if (mGroup.type == 2) {
            return false;
        }
        Iterator<Integer> it = mSelection.keySet().iterator();
        while (it.hasNext()) {
            Integer next = it.next();
            Conv c = (Conv) mSelection.get(next);
            if (c != null) {
                ArrayList<ConvItem> listNumber = c.getListNumbers();
                Iterator<ConvItem> it1 = listNumber.iterator();
                while (it1.hasNext()) {
                    ConvItem conv = it1.next();
                    if (CONFIG.isNotificationOn(context, mGroup, conv.getNumber())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mirror of the method above: true if any selected number has notifications off.
     */
    private boolean shouldShowOnNotificationIcon() {
        if (mGroup.type == 2) {
            return false;
        }
        Iterator<Integer> it = mSelection.keySet().iterator();
        while (it.hasNext()) {
            Integer next = it.next();
            Conv c = (Conv) mSelection.get(next);
            if (c != null) {
                ArrayList<ConvItem> listNumber = c.getListNumbers();
                Iterator<ConvItem> it1 = listNumber.iterator();
                while (it1.hasNext()) {
                    ConvItem conv = it1.next();
                    if (!CONFIG.isNotificationOn(context, mGroup, conv.getNumber())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each number is listed by contact name, or by the number itself when the name is empty. The
     * tapped index is looked up again in getListNumbers at click time, and that number is called;
     * errors are ignored.
     */
    final void showDialogSelectCall(final Conv conv) {
        CharSequence[] cs = new CharSequence[conv.getListNumbers().size()];
        ArrayList<ConvItem> listNumbers = conv.getListNumbers();
        for (int i = 0; i < listNumbers.size(); i++) {
            ConvItem convItem = listNumbers.get(i);
            if (!TextUtils.isEmpty(convItem.name)) {
                cs[i] = convItem.name;
            } else {
                cs[i] = convItem.getNumber();
            }
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(getBase());
        adb.setTitle(R.string.STUFF_CHOOSE_NUMBER);
        adb.setItems(cs, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    ConvItem get = (ConvItem) conv.getListNumbers().get(which);
                    CALL.startCall(getActivity(), get.getNumber());
                } catch (Throwable e) {
                }
            }

        });
        AlertDialog dialog = adb.create();
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Ends the action mode and reloads the list first, so pending deletions disappear from view
     * even when no bar is shown. The bar is built once and reused, and it lasts 5000 ms. Its
     * message uses the plural form for the pending count, so 3 pending items selects the form for
     * 3. MainActivity's showFakeUndoBar is called as well.
     */
    final void showUndoBar() {
        releaseActionMode();
        refreshItemConv();
        Activity activity = getActivity();
        if (context != null && activity != null && mListDeleteItem != null && mListDeleteItem.size() != 0) {
            Resources resources = context.getResources();
            String str = resources.getQuantityString(R.plurals.FORMAT_ITEM_DELETED, mListDeleteItem.size(), mListDeleteItem.size());
            if (undobar == null) {
                undobar = new UndoBar.Builder(activity).setListener(this).setStyle(UndoBar.Style.LOLLIPOP)
                        .setUndoColor(resources.getColor(R.color.gnt_black)).setAlignParentBottom(true).create();
                undobar.setDuration(5000);
            }
            undobar.setMessage(str);
            undobar.setListener(this);
            undobar.show();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showFakeUndoBar();
            }
        }
    }

    /**
     * Passes the adapter's row count to CONFIG.setDefaultShowDateHeader, then lets the adapter
     * recompute its date-header flag. It redraws only when asked to.
     */
    private void updateDateAdapter(boolean notifyDataChanges) {
        if (mAdapter != null) {
            int count = mAdapter.getCount();
            if (count >= 0) {
                CONFIG.setDefaultShowDateHeader(context, count);
            }
            mAdapter.updateShowDateHeader();
            if (notifyDataChanges)
                mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tells MainActivity the group's options changed; errors are printed and ignored.
     */
    private void updateInfoGroupDrawer() {
        Activity activity = getActivity();
        try {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).onGroupOptionsUpdated(mGroup);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same call as updateInfoGroupDrawer; onCreateView runs it right after reading the group from
     * the arguments.
     */
    private void updateOptions() {
        Activity activity = getActivity();
        try {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).onGroupOptionsUpdated(mGroup);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * The group travels as a Parcelable under the key mGroup, and onCreateView reads it back from
     * the arguments.
     */
    public static GroupFragment newInstance(Group group) {
        GroupFragment fragment = new GroupFragment();
        Bundle args = new Bundle();
        args.putParcelable("mGroup", group);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; it schedules
     * mWrongPatternRunnable.
     */
    Handler mHandler = new Handler();

    /**
     * Re-resolves the group colors and redraws the list; the two updateAdapter methods post it
     * with runOnUiThread.
     */
    Runnable updateAdapter = new Runnable() {
        @Override
        public void run() {
            if (mAdapter != null) {
                if (mGroup != null && context != null) {
                    mGroup.resolveColors(context, false);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    Runnable mWrongPatternRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLockPatternView != null) mLockPatternView.clearPattern();
        }
    };

    /**
     * Replaces the map instead of clearing it.
     */
    public void clearSelection() {
        mSelection = new HashMap<>();
    }

    /**
     * Sends a copy of the pending deletions to TaskService, then empties the list. If sending
     * throws, the error is swallowed and the list keeps its items.
     */
    public void deleteNow() {
        try {
            deleteIThread((ArrayList) mListDeleteItem.clone());
            mListDeleteItem.clear();
        } catch (Throwable e) {
        }
    }

    public int getSelectionCount() {
        return mSelection.size();
    }

    /**
     * Redraws only when the inverter value actually changes.
     */
    public void invertText(int typeInverter) {
        if (mGroup != null && mGroup.inverter != typeInverter){
            mGroup.inverter = typeInverter;
            updateAdapter();
        }
    }

    /**
     * Each handler ends the action mode itself when its work is done or confirmed.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_delete:
                handleDelete();
                break;

            case R.id.nav_block:
                handleBlock();
                break;

            case R.id.action_notification_on:
                handleToggleNotification(true);
                break;

            case R.id.action_notification_off:
                handleToggleNotification(false);
                break;

            case R.id.action_add_contact_conv:
                handleAddContact();
                break;
        }
        return false;
    }

    /**
     * Request 17 with RESULT_OK continues like lock(): it starts pattern creation when no pattern
     * is stored, otherwise the guide. Request 2 with RESULT_OK copies the options of the returned
     * group into mGroup and updates the drawer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 17:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (!Settings.Security.hasPattern(getBase())) {
                            CONFIG.startCreatePattern(this);
                        } else {
                            startGuild();
                        }
                        break;
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // update group
                    Group group = data.getParcelableExtra("mGroup");
                    if (group != null) {
                        mGroup.updateOptions(group);
                        updateInfoGroupDrawer();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each action mode starts with an empty selection and the menu_conv items. When toolbar fill
     * is on, the bar is colored a darker shade of the group color, or of red for group id 3. The
     * menu items are kept so onItemCheckedStateChanged can toggle them.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActioModeMenu = menu;
        mActionMode = mode;
        clearSelection();
        mode.getMenuInflater().inflate(R.menu.menu_conv, menu);

        View actionModeView = Util.getActionModeView(getBase());
        int color = mGroup.color;
        if (CONFIG.isFillToolbarColor(getActivity())) {
            if (mGroup.id == 3L) {
                color = getResources().getColor(R.color.gnt_red);
            }
            if (actionModeView != null) {
                actionModeView.setBackgroundColor(ColorUtil.darken(color));
            }
        } else {
            if (actionModeView != null) {
                actionModeView.setBackgroundResource(R.drawable.gnt_bg_toolbar);
            }
        }

        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).hideButtonNewItem();
        }

        mBlockMenuItem = menu.findItem(R.id.nav_block);
        mNotificationOnMenuItem = menu.findItem(R.id.action_notification_on);
        mNotificationOffMenuItem = menu.findItem(R.id.action_notification_off);
        mAddMenuItem = menu.findItem(R.id.action_add_contact_conv);
        mBlockMenuItem = menu.findItem(R.id.nav_block);

        return true;
    }

    /**
     * Order matters here. The group must be read and its cursor loaded before ConvAdapter is
     * built. mAdapter must exist before initAvatarLoader queues icon loads that write into it. The
     * list must be set up before initPatternView may hide it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data = getArguments();
        context = getBase();
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mDb = DbHelper.getInstance(context);

        mGroup = (Group) (data.getParcelable("mGroup"));
        updateOptions();
        mGroup.loadCursorConv(getActivity());
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(this);
        mAdapter = new ConvAdapter(context, mGroup);
        mAdapterTemp = new SwipeActionAdapter(mAdapter);

        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        // Group id 1 keeps the layout's own empty text; the other groups get the add-number
        // prompt.
        if (mGroup.id != 1L)
            setEmptySpan(mGroup.getIcListNumber());
        mEmptyView.setTypeface(getBase().getFontFact());
        mEmptyView.setTextColor(mGroup.getBodyColor());
        mListView.setEmptyView(mEmptyView);
        // Filtering ignores the constraint and rebuilds the cursor from textQuery, which
        // setQueryText stores before it filters.
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {
                updateCursor();
                return mGroup.mCursor;
            }

        });
        initAvatarLoader();

        mAdapterTemp.setListView(mListView);
        mListView.setAdapter(mAdapterTemp);
        mListView.setOnItemClickListener(this);
        initPatternView(view);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Icon loading pauses while the list scrolls or flings and resumes when it is
                // idle.
                mAdapter.setPauseImageLoadding(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });

        // The backgrounds are keyed by the same direction values the swipe listener below handles.
        mAdapterTemp.addBackground(-1, R.layout.row_undo_bubble);
        mAdapterTemp.addBackground(1, R.layout.row_swipe_remove);

        mAdapterTemp.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
            @Override
            public boolean hasActions(int position) {
                // Swipes are off during action mode, and on position 0 while any header is
                // present.
                return !actionModeOn() && (mDefaultMessageAppView == null && mFeautreBackUpView == null
                        && mViewQuickReply == null || position != 0);
            }

            @Override
            public void onSwipe(int[] positionList, int[] directions) {
                for (int i = 0; i < positionList.length; i++) {
                    int direction = directions[i];
                    int position = positionList[i];
                    int idx = getConvPostion(position);
                    try {
                        Conv item = mGroup.getConversation(context, idx);
                        switch (direction) {
                            // Directions -1 and -2 queue the conversation for deletion, but only
                            // when the app is the default SMS app; shouldDismiss lets these rows
                            // slide away. Directions 1 and 2 call the number directly, or ask
                            // which number to call when there are several.
                            case -2:
                            case -1:
                                if(Util.isSmsDefault(context)) {
                                    if (!mListDeleteItem.contains(item)) {
                                        mListDeleteItem.add(item);
                                    }
                                    showUndoBar();
                                } else
                                    Toast.makeText(context, R.string.TXT_MUST_SET_DEFAULT_MSG, Toast.LENGTH_LONG).show();
                                break;
                            case 1:
                            case 2:
                                if (item != null) {
                                    if (item.getListNumbers().size() == 1) {
                                        CALL.startCall(context, item.getNumber());
                                    } else {
                                        showDialogSelectCall(item);
                                    }
                                }
                                break;
                        }
                    } catch (Throwable e) {
                        Toast.makeText(context, R.string.TXT_HAS_ERROR, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public boolean shouldDismiss(int position, int direction) {
                return direction == -2 || direction == -1;
            }
        });

        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    @Override
    public void onDestroy() {
        try {
            // Removes the CacheConv listener and quits the avatar thread; errors during teardown
            // are ignored.
            CacheConv.getInstance(getActivity()).setOnUpdate(null);
            mIconThread.quit();
        } catch (Throwable e) {
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared here so that swipes work again once the action mode ends.
        mActionMode = null;
        clearSelection();
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showButtonNewItem();
        }
    }

    /**
     * Runs when the undo bar goes away without undo. It hides the bar in MainActivity and sends
     * the pending deletions, like deleteNow.
     */
    @Override
    public void onHide() {
        Activity activity = getActivity();
        if (activity != null) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).hideFakeUndoBar();
            }
        }
        try {
            deleteIThread((ArrayList) mListDeleteItem.clone());
            mListDeleteItem.clear();
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        mActionMode = mode;
        // A header row at position 0 cannot be checked; it is unchecked again at once.
        if ((mDefaultMessageAppView != null || mFeautreBackUpView != null || mViewQuickReply != null)
                && position == 0) {
            if (checked) {
                mListView.setItemChecked(position, false);
            }
            return;
        }
        int convPostion = getConvPostion(position);
        try {
            Conv conv = mGroup.getConversation(getActivity(), convPostion);
            if (checked) {
                setSelection(convPostion, conv);
            } else {
                removeSelection(convPostion);
            }
            // The title shows the selection count; for example, two selected rows show "2" and
            // hide the block and add-contact items.
            mActionMode.setTitle(String.valueOf(getSelectionCount()));
            boolean isShowBlockIcon = shouldShowBlockIcon();
            if (isShowBlockIcon) {
                mBlockMenuItem.setTitle(getString(R.string.TXT_BLOCK_NUMBER) + " " + getBlockDisplay());
            }
            // The block item stays hidden for group id 2 even when the selection would allow it.
            mBlockMenuItem.setVisible(isShowBlockIcon && mGroup.id != 2L);
            mNotificationOnMenuItem.setVisible(shouldShowOnNotificationIcon());
            mNotificationOffMenuItem.setVisible(shouldShowOffNotificationIcon());

            mAddMenuItem.setVisible(!(mGroup.id == 3L) && shouldShowAddIcon());
        } catch (Throwable e) {
            Toast.makeText(context, R.string.TXT_HAS_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        handleItemClick(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops data-change callbacks while paused; onResume registers them again.
        mGroup.setDataChanged(null);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu is not updated here; onItemCheckedStateChanged changes
        // item visibility directly.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkGroupNumberList();
        updateDateAdapter(false);
        if(mGroup != null) {
            mGroup.resolveColors(getActivity(), false);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mGroup != null) {
            mGroup.setDataChanged(GroupFragment.this);
        }
        // This can add or remove header rows, so the header offset used by getConvPostion may
        // change on any resume.
        checkDefaultSMSApp();
        // If the timeout relocked the group, lock() has already hidden the list; otherwise a group
        // that is still locked and flagged is hidden here.
        boolean isTimeout = checkSceretTimeout();
        if(mGroup != null &&
                mGroup.isLocked() && !isTimeout && mGroup.mLock) {
            setVisibleListView(View.INVISIBLE);
        }
    }

    @Override
    public void onUndo(Parcelable token) {
        // Dropping the pending list lets refreshItemConv bring the conversations back into view.
        Toast.makeText(context, R.string.TXT_UNDONE, Toast.LENGTH_SHORT).show();
        mListDeleteItem.clear();
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).hideFakeUndoBar();
        }
        refreshItemConv();
    }

    public void releaseActionMode() {
        if (mActionMode != null) {
            // finish() triggers onDestroyActionMode, which also resets mActionMode and the
            // selection.
            mActionMode.finish();
        }
        clearSelection();
    }

    public void removeSelection(int position) {
        mSelection.remove(Integer.valueOf(position));
    }

    public void setQueryText(String newText) {
        // Must be stored before filtering, because the filter's runQuery reads textQuery through
        // updateCursor.
        textQuery = newText;
        mAdapter.serachText = newText;
        mAdapter.getFilter().filter(newText);
        if(TextUtils.isEmpty(newText)) {
            mEmptyView.setText(R.string.TXT_NOT_FOUND);
        } else {
            mEmptyView.setText(R.string.TXT_NO_RESULT);
        }
    }

    public void setSelection(int position, Conv conv) {
        mSelection.put(position, conv);
    }

    public void showCaseView() {
        if (showcaseView != null && showcaseView.isShowing()) showcaseView.hide();
    }

    /**
     * Shows the secret guide once: the CONFIG flag is set before the guide shows. The showcase is
     * built 100 ms later on the empty view, padded above the navigation bar, and any failure is
     * ignored.
     */
    public void startGuild() {
        if (CONFIG.isShowHintSecretGuide(context)) {
            CONFIG.setShowHintSecretGuide(context);
            mEmptyView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mEmptyView.invalidate();
                    try {
                        ViewTarget target = new ViewTarget(mEmptyView);
                        showcaseView = new ShowcaseView.Builder(getBase(), true)
                                .setTarget(target)
                                .setContentTitle(R.string.TXT_SECRET_GUIDE)
                                .singleShot(2L)
                                .setStyle(R.style.CustomShowcaseTheme)
                                .setContentText(R.string.TXT_SELECT_NUMBER)
                                .build();
                        showcaseView.show();
                        showcaseView.setPadding(0, 0, 0, Util.getNavigationBottomHeight(context));
                    } catch (Throwable e) {
                    }
                }

            }, 100);
        }
    }

    /**
     * Posts the redraw to the UI thread; skipped when the fragment is detached or the activity is
     * finishing.
     */
    public void updateAdapter() {
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(updateAdapter);
        }
    }

    /**
     * Redraws only when the position lies in the visible range. Example: with rows 5 to 12
     * visible, position 8 redraws and position 20 is skipped.
     */
    public void updateAdapter(int position) {
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            int firstVisiblePosition = mListView.getFirstVisiblePosition();
            int lastVisiblePosition = mListView.getLastVisiblePosition();
            if((position >= firstVisiblePosition) && position <= lastVisiblePosition) {
                activity.runOnUiThread(updateAdapter);
            }
        }
    }

    /**
     * With pending deletions or a search text, this queries a cursor that leaves those threads out
     * and matches the text. The query goes through the SMS helper when the group is not saved to
     * the database, otherwise through DbHelper. With neither, the group's normal cursor is
     * reloaded.
     */
    public void updateCursor() {
        if (!mListDeleteItem.isEmpty() || !TextUtils.isEmpty(textQuery)) {
            if (!mGroup.isSaveToDb()) {
                mGroup.mCursor = SmsHelperFactory.get(context).queryThreadsCursorNotThread(context, mListDeleteItem, textQuery);
            } else {
                mGroup.mCursor = mDb.getConvCursorNotThread(mGroup.id, mListDeleteItem, textQuery);
            }
        } else {
            mGroup.loadCursorConv(context);
        }
    }

    /**
     * Refreshes the list; any error is printed and ignored.
     */
    public void updateGroup() {
        try {
            refreshItemConv();
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

}
