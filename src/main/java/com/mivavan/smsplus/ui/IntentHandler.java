/*
 * Lets the user send shared content or make a home-screen shortcut by picking a conversation in a
 * dialog-styled screen. onCreate reads the intent action and picks a mode: ACTION_SEND and
 * ACTION_SEND_MULTIPLE share, the custom "ACTION_TEXT_SHARE" shares and may forward elsewhere, and
 * ACTION_CREATE_SHORTCUT makes a shortcut; any other action finishes. Every accepted mode goes to
 * showConvFragment, which loads the type-0 group into the CacheConv singleton and adds a
 * QuickConvFragment that carries the intent and shortcut flag as arguments. A tapped conversation
 * then either opens ConvActivity with the original intent or creates a shortcut, while onNew hands
 * the intent to ComposeActivity instead.
 */
package com.mivavan.smsplus.ui;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Groups;
import com.mivavan.smsplus.ui.box.CacheConv;
import com.mivavan.smsplus.ui.box.ConvAdapter;
import com.mivavan.smsplus.ui.compose.ComposeActivity;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.CustomHandler;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;

public class IntentHandler extends BaseActivity {
    /**
     * EXTRA_TEXT of the incoming intent; getStringExtra gives null when the extra is absent, so it
     * is not always an empty string. Only onSelectOtherApp reads it.
     */
    private String textShare = "";
    /**
     * True only for "ACTION_TEXT_SHARE"; it picks the cancel label and lets onSelectOtherApp
     * forward the content to another app.
     */
    private boolean other = false;
    private TextView mOtherApp;

    /**
     * All three accepted actions meet here; the intent is passed on whole, not parsed, so the
     * conversation or compose screen reads its extras later.
     */
    private void handleSendIntent(final Intent intent) {

        showConvFragment(intent);
        Logging.e("handleSendIntent %s", intent.toString());
    }

    @Override
    protected boolean isDialogTheme() {
        // Returning true shows this picker as a dialog over the app that started the share.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result closes the picker, so after ConvActivity (request 0) finishes the
        // user does not land back on this list.
        finish();
    }
    /**
     * EXTRA_TEMPLATE of "ACTION_TEXT_SHARE", used as a path; when it is empty, onSelectOtherApp
     * falls back to a plain-text chooser.
     */
    private String pathShare = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call comes before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            finish();
        }

        try {
            // The layout must exist first: showConvFragment adds its fragment into
            // R.id.fullscreen_fragment, and the shortcut branch hides R.id.new_message.
            setContentView(R.layout.share_activity);
            if (Intent.ACTION_SEND.equals(action)
                    || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                textShare = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                handleSendIntent(intent);
                other = false;
            }else if ("ACTION_TEXT_SHARE".equals(action)){
                textShare = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                pathShare = getIntent().getStringExtra(Intent.EXTRA_TEMPLATE);
                handleSendIntent(intent);
                other = true;
            }else if (Intent.ACTION_CREATE_SHORTCUT.equals(action)){
                // Must be set before handleSendIntent, because showConvFragment copies this flag
                // into the fragment's arguments.
                isCreateShorcut =  true;
                findViewById(R.id.new_message).setVisibility(View.GONE);
                handleSendIntent(intent);
                other = false;
            } else finish();
        } catch (Throwable e) {
            // Any failure during setup, including building the fragment, shows this toast and
            // closes the screen.
            Toast.makeText(this, R.string.bad_image, Toast.LENGTH_SHORT).show();
            finish();
        }

        // The label is set after the branch above, so it reflects the final value of other.
        mOtherApp = (TextView) findViewById(R.id.other_app);
        if (other){
            mOtherApp.setText(R.string.cancel_sharing);
        } else {
            mOtherApp.setText(android.R.string.cancel);
        }
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFinish();
            }
        });
        try {
            // A null action bar throws here, and the empty catch ignores it.
            getSupportActionBar().hide();
        }catch (Throwable e){}
    }
    /**
     * Set only in the shortcut branch; showConvFragment passes it to the fragment as
     * "EXTRA_SHORTCUT".
     */
    private boolean isCreateShorcut = false;

    /**
     * Takes the first entry of the group list, so an empty list throws IndexOutOfBoundsException.
     * The original intent goes along as "_extra_share_intent", and this screen finishes at once
     * without waiting for the compose result.
     */
    public void onNew(View view) {
        final Group gMms = new Groups(getApplicationContext()).getGroups().get(0);
        startActivityForResult(new Intent(getApplicationContext(), ComposeActivity.class)
                        .putExtra("mGroup", gMms)
                        .putExtra("_extra_share_intent", getIntent())
                , 9);
        finish();
    }

    /**
     * With other true, an empty pathShare sends textShare to the text chooser; a path sends both
     * to the MMS chooser. Either way, and when other is false, the screen then ends through
     * onFinish.
     */
    public void onSelectOtherApp(View view){
        if (other){
            if (TextUtils.isEmpty(pathShare)){
                Util.shareTextChooser(textShare, this);
            } else {
                Util.shareMmsChooser(this, pathShare, textShare);
            }
            onFinish();
        } else {
            onFinish();
        }
    }

    private void showConvFragment(final Intent intent) {
        // CacheConv is set up with the same group before the fragment exists, since the fragment
        // registers its icon listener on that singleton.
        Group mGroup = DbHelper.getInstance(this).getGroupByType(0);
        CacheConv.getInstance(this).init(mGroup);
        // no conversation is being worked on
        final String cwStr = "-1";
        CONFIG.setKeyConversationWorking(this, cwStr);
        final QuickConvFragment fragment = QuickConvFragment.newInstance(mGroup, intent, isCreateShorcut);
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Platform fragments take animators: appcompat's slide anims are view animations and throw here.
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
        ft.add(R.id.fullscreen_fragment, fragment);
        // commitAllowingStateLoss does not throw when the state is already saved; the added
        // fragment may then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * Lists the group's conversations, loads their icons on a private HandlerThread, and on a tap
     * opens the conversation or creates a shortcut.
     */
    public static class QuickConvFragment extends BaseFragment implements AdapterView.OnItemClickListener {
        Group group;

        /**
         * The argument keys here must match those read in onCreateView and onItemClick; arguments
         * persist when the system re-creates the fragment.
         */
        public static QuickConvFragment newInstance(Group mGroup, Intent intent, boolean createShorcut) {
            QuickConvFragment result = new QuickConvFragment();
            final Bundle args = new Bundle();
            args.putParcelable("mGroup", mGroup);
            args.putParcelable("_extra_share_intent", intent);
            args.putBoolean("EXTRA_SHORTCUT", createShorcut);
            result.setArguments(args);
            return result;
        }
        /**
         * Reloads group.mCursor; the filter provider calls it and returns that cursor.
         */
        public void getCursor(){
            group.loadCursorConv(getActivity());
        }
        /**
         * Posts work onto mIconThread's looper; the thread is created in onCreateView and quit in
         * onDestroy.
         */
        CustomHandler mIconHandler;
        HandlerThread mIconThread;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.conv_activity, null);

            final ListView listView = (ListView) view.findViewById(R.id.list);

            // These arguments are read on each view creation, so a re-created fragment gets the
            // same group and mode.
            isCreateShorcut = getArguments().getBoolean("EXTRA_SHORTCUT");
            group = getArguments().getParcelable("mGroup");
            // The cursor must be loaded before ConvAdapter is built over the group.
            group.loadCursorConv(getActivity());

            final ConvAdapter adapter = new ConvAdapter(getActivity(), group, true);
            listView.setEmptyView(view.findViewById(R.id.empty));
            // The constraint is only logged: each filter call reloads the whole cursor, so
            // filtering refreshes the list rather than narrowing it.
            adapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    Logging.e("setFilterQueryProvider %s", constraint);
                    getCursor();
                    return group.mCursor;
                }
            });

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            // The thread must start before getLooper, which waits for the looper to be ready and
            // returns null for an unstarted thread.
            mIconThread = new HandlerThread("hthread");
            mIconThread.start();
            mIconHandler = new CustomHandler(mIconThread.getLooper());
            // This replaces any earlier listener on the singleton and is cleared in onDestroy.
            CacheConv.getInstance(getActivity()).setOnUpdate(new CacheConv.OnUpdate() {
                @Override
                public void update(final Conv conv, int position) {
                    // Once the thread has quit, updates are dropped rather than posted to a dead
                    // looper.
                    if (!mIconThread.isAlive()) {
                        return;
                    }
                    // load the icon off the UI thread
                    mIconHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs on the icon thread; group.type selects the icon, and any
                                // failure is printed and leaves that icon uncached.
                                Drawable img = conv.getIconMain(getActivity(), group.type);
                                adapter.cacheIcon(conv, img);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            // Image loading pauses during touch scrolling and flings and resumes when the list is
            // idle.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    ((ConvAdapter)view.getAdapter()).setPauseImageLoadding(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                }
            });
            return view;
        }

        @Override
        public void onDestroy() {
            try {
                // The listener is cleared before the thread quits, so no more updates try to post;
                // the catch ignores failures such as mIconThread still being null.
                CacheConv.getInstance(getActivity()).setOnUpdate(null);
                mIconThread.quit();
            }catch (Throwable t){}
            super.onDestroy();
        }

        /**
         * This copy of the flag comes from "EXTRA_SHORTCUT", not the activity's field.
         */
        private boolean isCreateShorcut = false;
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            try {
                // A position with no loadable conversation throws, and the catch turns that into
                // the empty_conversation toast.
                final Conv conv = group.getConversation(getActivity(), position);

                // In shortcut mode the shortcut is created, the picker closes and the home screen
                // is brought up.
                if (isCreateShorcut){
                    CONFIG.createShortCut(getActivity().getApplicationContext(), conv, group);
                    getActivity().finish();
                    launchHomeApp(getActivity());
                } else {
                    final Intent intent = new Intent(getActivity(), ConvActivity.class)
                        .putExtra("mGroup", group)
                        .putExtra("conv", conv)
                        .putExtra("_id", conv.threadId)
                        .putExtra("_extra_share_intent", getArguments().<Parcelable>getParcelable("_extra_share_intent"));

                    // Started through the activity with request 0, so
                    // IntentHandler.onActivityResult closes the picker when the conversation
                    // returns.
                    getActivity().startActivityForResult(intent, 0);
                }
            }catch (Throwable e){
                Toast.makeText(getActivity(), R.string.empty_conversation, Toast.LENGTH_SHORT).show();
            }
        }

        void launchHomeApp(Context context) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is needed to start Home from a context that may not be an activity;
            // CLEAR_TASK clears the task Home starts in.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(homeIntent);
        }
    }
}
