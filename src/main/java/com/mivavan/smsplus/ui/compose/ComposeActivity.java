/*
 * Runs the new-conversation screen, where the user picks recipients as tokens in a contact
 * autocomplete field or from a pager of contact lists, and every change rebuilds mConv. Typing
 * restarts contacts loader 1; its cursor is turned into ConvItems on a background task and handed
 * to the search adapter, with the typed term placed first when it is numeric. loadComView then
 * looks up an existing thread for the chosen numbers, either in the app database or through the
 * SMS helper. Unlocked groups show a Continue button. Locked groups open the conversation when the
 * number is already in the group; otherwise they ask through AddNumberToSecrectDialog, whose Yes
 * path stores the number, moves it into the group and opens ConvActivity.
 */
package com.mivavan.smsplus.ui.compose;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.util.AsyncTaskCompat;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.NumberUtil;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.util.Util;
import com.mivavan.smsplus.view.ComposeView;
import com.mivavan.smsplus.view.ContactsCompletionView;
import com.mivavan.smsplus.view.ConvView;
import com.mivavan.smsplus.view.TabPageIndicatorFont;
import com.tokenautocomplete.TokenCompleteTextView.TokenListener;

import java.util.ArrayList;

public class ComposeActivity extends AbstractComposeActivity implements
        LoaderManager.LoaderCallbacks, OnPageChangeListener, View.OnClickListener, OnContactsInteractionListener, TokenListener {

    private ContactsCompletionView completionView;

    private Button mBtnContinue;
    private ImageView mClearSearch;
    private ImageView mInputNumber;

    private ViewPager pager;
    private TabPageIndicatorFont titlePageIndicator;

    /**
     * Current recipients and their matched thread; loadComView and setDataTolock replace the whole
     * object. It has package access so AddNumberToSecrectDialog can read its label.
     */
    Conv mConv = new Conv();
    private ComposeView mComposeView;

    private View mComvLayout;

    private ConvView mConvView;
    /**
     * True when the intent carried no group; passed on to ConvActivity as _extra_scheduler.
     */
    private boolean mFutureScheduler = false;
    /**
     * Controls whether Continue is shown and whether it starts a conversation; it is set true only
     * for an unlocked group that has recipients.
     */
    private boolean hasItem = false;
    private SmsHelper smsHelper;

    private ProgressDialog mProgressBar;

    /**
     * Items from the latest selection. onContactSelected and onGroupContactSelected replace the
     * list, onTokenAdded appends to it, and loadComView(true) re-adds these items as tokens.
     */
    private ArrayList<ConvItem> mConvItems;
    DbHelper mDb;

    /**
     * Backing list shared with mSearchAdapter; it is changed only in onPostExecute and
     * onLoaderReset, and each change is followed by notifyDataSetChanged.
     */
    ArrayList mItems;
    ContactSearchAdapter mSearchAdapter;

    /**
     * Text after the last comma (or after the colon) in the field; onCreateLoader reads it to
     * build the filter URI.
     */
    String mSearchTerm;

    /**
     * Called by AddNumberToSecrectDialog after the user agrees. It stores the current number and
     * display name under mGroup, then setDataTolock moves the number into the group and opens the
     * conversation. Nothing happens if the group or conversation is missing.
     */
    final void addSecretNumber() {
        if (mGroup == null || mConv == null) {
            return;
        }
        GroupNumber geroupNumber = new GroupNumber.Builder().setGroupId(mGroup.id).setNumber(mConv.getNumber())
                .setName(mConv.getDisplayLabel(getBaseContext())).build();
        mDb.insertNumber(geroupNumber);
        setDataTolock(geroupNumber);
    }

    /**
     * True when the database already lists the number under the current group; mGroup must be set.
     */
    private boolean checNumberInSecrect(String number) {
        return mDb.checkNumber(number, mGroup.id);
    }

    /**
     * Converts the contacts cursor on a background task. By position it reads column 0 as the row
     * id, column 2 as the name and column 3 as the photo URI of ContactsQuery.PROJECTION; it reads
     * contact id, number and type by column name. The type is turned into a localized label such
     * as the resource for Phone.TYPE_MOBILE.
     */
    private void getSearchResults(Cursor data) {
        AsyncTaskCompat async = new AsyncTaskCompat<Cursor, Void, ArrayList<ConvItem>>() {
            @Override
            protected ArrayList<ConvItem> doInBackground(Cursor... params) {
                ArrayList<ConvItem> result = new ArrayList<>();
                Cursor data = params[0];
                try {
                    if (data != null && data.moveToFirst()) {
                        do {
                            long rowId = data.getLong(0);
                            long contactId = data.getLong(data
                                    .getColumnIndex(Phone.CONTACT_ID));
                            final String name = data
                                    .getString(2);
                            String number = data
                                    .getString(data.getColumnIndex(Phone.NUMBER));
                            String photo_uri = data.getString(3);
                            int type = data.getInt(data.getColumnIndex(Phone.TYPE));
                            String typeString = getString(Phone.getTypeLabelResource(type));
                            ConvItem item = new ConvItem();
                            item.id = rowId;
                            item.type = typeString;
                            item.contactId = contactId;
                            item.name = name;
                            item.number = number;
                            item.photoUri = photo_uri;
                            result.add(item);
                        } while (data.moveToNext());
                    }
                } catch (Throwable ex) {
                    Logging.e(ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<ConvItem> result) {
                mItems.clear();
                // When NumberUtil says the term is numeric, it is offered first as a dummy item so
                // a number that is not in contacts can still be picked. For example, typing 555
                // puts "555" above the matching contacts.
                if (!TextUtils.isEmpty(mSearchTerm) && NumberUtil.isNumberic(mSearchTerm)) {
                    ConvItem item = new ConvItem();
                    item.name = mSearchTerm;
                    item.number = mSearchTerm;
                    item.dummy = true;
                    mItems.add(item);
                }
                if (result != null) {
                    mItems.addAll(result);
                }
                mSearchAdapter.notifyDataSetChanged();
                super.onPostExecute(result);
            }

        };
        async.execute(new Cursor[]{data});

    }

    final void hideClearSearch() {
        mClearSearch.setVisibility(View.GONE);
    }

    private void initAutocompleteView(Bundle savedInstanceState) {
        completionView = (ContactsCompletionView) findViewById(R.id.searchView);
        completionView.setTokenListener(this);
        completionView.setAdapter(mSearchAdapter);
        // The view rejects duplicates, so the same item cannot become two tokens.
        completionView.allowDuplicates(false);
        completionView.allowCollapse(true);
        completionView.setDropDownAnchor(R.id.header_bg);
        // The "To " prefix is set only on a fresh start, not when the activity is restored from
        // saved state.
        if (savedInstanceState == null) {
            completionView.setPrefix(getString(R.string.to) + " ");
        }
        completionView.setGroup(mGroup);

        completionView.setDropDownHeight(LayoutParams.WRAP_CONTENT);
        completionView.setDropDownWidth(LayoutParams.MATCH_PARENT);

        mClearSearch = (ImageView) findViewById(R.id.clear_search);
        mClearSearch.setImageDrawable(BitmapUtil.getSafeDrawable(this, ThemeUtil.getResId(this, R.attr.ic_clear)));

        mInputNumber = (ImageView) findViewById(R.id.input_number);
        mInputNumber.setImageDrawable(BitmapUtil.getSafeDrawable(this, ThemeUtil.getResId(this, R.attr.ic_input)));
        findViewById(R.id.btnBack).setOnClickListener(this);
        mClearSearch.setOnClickListener(this);
        mClearSearch.setVisibility(View.GONE);
        mInputNumber.setOnClickListener(this);

        completionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The search term is the text after the last "," (or after the ":" prefix)
                String search = arg0.toString();
                // Example: for "To: Ann, 55" the last comma is found and the +1 below starts the
                // term after it, giving " 55". With no comma and no colon, -1 becomes 0 and the
                // whole text is the term.
                int indexS = search.lastIndexOf(",");
                if (indexS == -1) {
                    indexS = search.indexOf(":");
                }
                indexS++;
                String term = "";
                try {
                    term = (String) search.subSequence(indexS, search.length());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // An empty term only hides the clear icon; mSearchTerm and the shown results keep
                // their previous values.
                if (TextUtils.isEmpty(term)) {
                    hideClearSearch();
                } else {
                    mSearchTerm = term;
                    Log.e("new filder", "mSearchTerm = " + mSearchTerm + " and " + mSearchTerm.length());
                    showClearSearch();
                    // Restarting loader 1 drops the old query, so onCreateLoader builds a new one
                    // from the updated mSearchTerm.
                    getLoaderManager().restartLoader(1, null, ComposeActivity.this);
                }
            }

        });
        // On recreation the saved "query" restores the term and sets the clear icon to match it.
        if (savedInstanceState != null) {
            mSearchTerm = savedInstanceState.getString("query");
            if (TextUtils.isEmpty(mSearchTerm)) {
                hideClearSearch();
            } else {
                showClearSearch();
            }

        }

    }

    private void initComposeView() {
        Log.e("initComposeView", "mGroup = " + (mGroup == null));
        mComposeView = (ComposeView) findViewById(R.id.compose_view);
        mComvLayout = findViewById(R.id.conv_box);
        mComposeView.setComposable(this);
        mConvView = (ConvView) findViewById(R.id.conv_view);
    }

    final void showClearSearch() {
        mClearSearch.setVisibility(View.VISIBLE);
    }

    private void showKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(completionView, 0);

    }

    /**
     * Shown while setDataTolock works in the background; isadd chooses between the adding and
     * removing message.
     */
    protected void createProgreeBar(boolean isadd) {
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setMessage(isadd ? "adding..." : "Removing...");
        mProgressBar.show();
    }

    /**
     * Does nothing when no dialog was created or it is already closed.
     */
    protected void dismissProgreeBar() {
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }
    }

    @Override
    public ComposeView getCompose() {
        Log.e("mComposeView", "mComposeView = " + (mComposeView == null));
        return mComposeView;
    }

    public void hideKeyBoardIfNeed() {
        if (completionView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(completionView.getWindowToken(), 0);
        }
    }

    @Override
    protected boolean isRegisTerArrowBack() {
        return true;
    }

    /**
     * Rebuilds mConv from the current recipient list and decides the next step. With no recipients
     * it clears the conversation, the tokens and the icons and hides the conversation box.
     * Otherwise it finds the existing thread, keeps the recipient list on the new mConv, and then
     * either waits for Continue, asks about the secret group, or opens the conversation.
     */
    public void loadComView(boolean isShowKeyBoad) {
        if (mConv.getListNumbers().isEmpty()) {
            mConv.clear();
            mComvLayout.setVisibility(View.GONE);
            hasItem = false;
            completionView.clear();
            completionView.getObjects().clear();
            ImageView backko = (ImageView) findViewById(R.id.btnBack);
            backko.setImageDrawable(BitmapUtil.getSafeDrawable(this, ThemeUtil.getResId(this, R.attr.ic_back)));
            mInputNumber.setImageDrawable(BitmapUtil.getSafeDrawable(this, ThemeUtil.getResId(this, R.attr.ic_input)));
        } else {
            // Cloned so the recipient list survives mConv.clear() and the replacement of mConv
            // below.
            ArrayList<ConvItem> list = (ArrayList<ConvItem>) mConv.getListNumbers().clone();
            mConv.clear();
            // Groups saved in the app database are looked up by the first number only; other
            // groups ask the SMS helper with all numbers. A null result becomes an empty Conv.
            if (mGroup.isSaveToDb()) {
                mConv = mDb.getThread(list.get(0).getNumber(), mGroup.id);
            } else {
                mConv = smsHelper.queryThreadByNumber(list);
            }
            if (mConv == null) {
                mConv = new Conv();
            }
            mConv.setListNumbers(list);
            // Unlocked groups wait for Continue. When isShowKeyBoad is true, items picked in the
            // pager are also added as tokens unless already present, so the field matches the list
            // selection.
            if (!mGroup.isLocked()) {
                hasItem = true;
                if (isShowKeyBoad && mConvItems != null) {
                    for (ConvItem c : mConvItems) {
                        if (!completionView.getObjects().contains(c)) {
                            completionView.addObject(c);
                        }
                    }
                }
            } else if (!checNumberInSecrect(mConv.getNumber())) {
                hideKeyBoardIfNeed();
                DialogFragment newFragment = new AddNumberToSecrectDialog(this);
                if (!isFinishing()) {
                    newFragment.show(getSupportFragmentManager(), "");
                }
            } else {
                // Locked group that already holds the number goes straight to the conversation.
                startConv(mConv);
            }
        }
        // Runs on every path, so removing all recipients also hides Continue.
        mBtnContinue.setVisibility(hasItem ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.clear_search) {
            // Clearing removes every token, not just the typed term.
            for (Object obj : completionView.getObjects()) {
                completionView.removeObject(obj);
                onContactClear(obj.toString());
            }
        } else if (id == R.id.input_number) {
            // Switches the field between phone and text keyboards, swaps the icon to show which
            // one is active, then shows the keyboard again so the change is visible.
            if (completionView.getInputType() == InputType.TYPE_CLASS_PHONE) {
                completionView.setInputType(InputType.TYPE_CLASS_TEXT);
                mInputNumber.setImageDrawable(BitmapUtil.getSafeDrawable(this, ThemeUtil.getResId(this, R.attr.ic_input)));
            } else {
                completionView.setInputType(InputType.TYPE_CLASS_PHONE);
                mInputNumber.setImageDrawable(BitmapUtil.getSafeDrawable(this, ThemeUtil.getResId(this, R.attr.ic_input_select)));
            }
            showKeyBoard();
        } else if (id == R.id.btnBack) {
            onFinish();
        } else if (id == R.id.btn_continue) {
            if (hasItem) {
                startConv(mConv);
            }
        }

    }

    public void onContactClear(String s) {
        Log.e("onContactClear", "number =" + s);
    }

    /**
     * A pick from a pager list replaces mConvItems with that single item and adds it to mConv;
     * passing true makes loadComView turn it into a token as well.
     */
    @Override
    public void onContactSelected(ConvItem convItem) {
        mConvItems = new ArrayList<ConvItem>();
        mConvItems.add(convItem);
        mConv.addItem(convItem);
        loadComView(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_activity);
        mDb = DbHelper.getInstance(this);
        smsHelper = SmsHelperFactory.get(this);
        // The group comes from the intent's "mGroup" extra. When it is missing, mFutureScheduler
        // is set, group 1 is loaded from the database and the secondary colour is used.
        mGroup = (Group) getIntent().getExtras().get("mGroup");
        int defaultPrimary = getResources().getColor(R.color.primary2);
        int primary, primaryDark;
        if (mGroup == null) {
            primary = getResources().getColor(R.color.secondary2);
            mFutureScheduler = true;
            mGroup = mDb.getGroup(1L);
            Util.setAnalyticNewConversation(this, "From future");
        } else {
            // mGroup is not null in this branch, so primary is always the group's colour.
            primary = mGroup != null ? mGroup.color : defaultPrimary;
            // Group id 1 is recorded for analytics as "From inbox"; every other group is recorded
            // as " From secret".
            Util.setAnalyticNewConversation(this, mGroup.id == 1 ? "From inbox" : " From secret");
        }
        mBtnContinue = (Button) findViewById(R.id.btn_continue);
        pager = (ViewPager) findViewById(R.id.pager);
        // mGroup must already be set here, because PagerContactAdapter reads it for every page.
        pager.setAdapter(new PagerContactAdapter(this,
                getSupportFragmentManager()));

        titlePageIndicator = (TabPageIndicatorFont) findViewById(R.id.indicator);
        titlePageIndicator.setTypeface(getFontFact());
        titlePageIndicator.setViewPager(pager);
        titlePageIndicator.setOnPageChangeListener(this);
        // The adapter is created before initAutocompleteView, which attaches it to the field.
        mItems = new ArrayList<>();
        mSearchAdapter = new ContactSearchAdapter(this, mItems);
        initComposeView();
        initAutocompleteView(savedInstanceState);
        // The first pass has no recipients, so it resets the field and hides Continue and the
        // conversation box.
        loadComView(false);
        boolean fillBackground = CONFIG.isFillToolbarColor(this);
        int textColor = ThemeUtil.getColor(this, R.attr.header_text_color);
        completionView.setTextColor(textColor);
        View actionBgView = findViewById(R.id.header_bg);
        // Without a filled toolbar, the header uses the theme background and the dark back arrow.
        // Otherwise the night-adjusted group colour tints the status bar, the header and the tabs,
        // and the back arrow is white.
        if (!fillBackground) {
            mTintManager.setStatusBarTintColor(CONFIG.NIGHT_MODE.getColorInNightMode(isInNightMode, ThemeUtil.getColor(
                    this, R.attr.header_background)));
            actionBgView.setBackgroundColor(CONFIG.NIGHT_MODE.getColorInNightMode(isInNightMode,
                    getResources().getColor(R.color.holo_bright_bg)));
            ((ImageView) findViewById(R.id.btnBack)).setImageDrawable(BitmapUtil.getSafeDrawable(this,
                    R.drawable.ic_action_arrow_back));
        } else {
            primaryDark = CONFIG.NIGHT_MODE.getColorInNightMode(isInNightMode, primary);
            mTintManager.setStatusBarTintColor(primaryDark);
            actionBgView.setBackgroundColor(primaryDark);
            ((ImageView) findViewById(R.id.btnBack)).setImageDrawable(BitmapUtil.getSafeDrawable(this,
                    R.drawable.ic_action_arrow_back_white));
            titlePageIndicator.setBackgroundColor(primaryDark);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle arg1) {
        Loader loader = null;
        if (id == 1) {
            Uri baseUri;

            if (TextUtils.isEmpty(mSearchTerm)) {
                baseUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            } else {
                baseUri = Uri.withAppendedPath(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                        Uri.encode(mSearchTerm));
                Logging.e("contact uri %s", baseUri.toString());
            }
            final String select = ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP
                    + "=1" + " AND "
                    + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
                    + "= 1";
            loader = new CursorLoader(this, baseUri,
                    ContactsListFragment.ContactsQuery.PROJECTION, select, null, "sort_key") {
                // A failing query is logged and returns a null cursor, which onLoadFinished
                // ignores.
                @Override
                protected Cursor onLoadInBackground() {
                    Cursor cursor = null;
                    try {
                        cursor = super.onLoadInBackground();
                    } catch (Throwable e) {
                        Logging.e(e);
                    }
                    return cursor;
                }
            };
        }
        return loader;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onGroupContactSelected(ArrayList<ConvItem> convlist) {
        if (convlist != null) {
            mConvItems = new ArrayList<ConvItem>();
            mConvItems.addAll(convlist);
            for (ConvItem c : convlist) {
                mConv.addItem(c);
            }
        }
        loadComView(true);
    }

    /**
     * A null loader or cursor is ignored; loader 1's cursor goes to getSearchResults.
     */
    public void onLoadFinished(Loader loader, Cursor data) {
        if (loader != null && data != null) {
            switch (loader.getId()) {
                case 1:
                    getSearchResults(data);
                    break;
            }
        }
    }

    @Override
    public void onLoadFinished(Loader arg0, Object arg1) {
        onLoadFinished(arg0, (Cursor) arg1);

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Resetting loader 1 empties the suggestion list and refreshes the adapter.
        switch (loader.getId()) {
            case 1:
                mItems.clear();
                mSearchAdapter.notifyDataSetChanged();
                break;

        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    @Override
    public void onTokenAdded(Object token) {
        ConvItem convItem = null;
        if (token instanceof Cursor) {
            Cursor cursor = (Cursor) token;
            final long contactId = cursor
                    .getLong(0);
            final String displayName = cursor
                    .getString(2);
            Cursor cs = null;
            try {
                cs = getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                                ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[]{contactId + ""}, null);
            } catch (Throwable ex) {
            }
            try {
                if (cs != null) {
                    if (cs.moveToFirst()) {
                        String number = cs
                                .getString(0);
                        convItem = new ConvItem(number);
                        convItem.name = displayName;
                        convItem.id = contactId;
                    }
                }
            } catch (Throwable er) {
                er.printStackTrace();
            } finally {
                // Runs in every case, including when cs is null because the query threw.
                DbHelper.tryClose(cs);
            }
        } else if (token instanceof ConvItem) {
            convItem = (ConvItem) token;
        }
        if (convItem != null) {
            if (mConvItems == null) {
                mConvItems = new ArrayList<ConvItem>();
            }
            mConvItems.add(convItem);
            mConv.addItem(convItem);
            loadComView(false);
        }

    }

    @Override
    public void onTokenRemoved(Object token) {
        try {
            completionView.getObjects().remove(token);
            ConvItem convItem = (ConvItem) token;
            if (convItem != null) {
                mConv.removeItem(convItem);
            }
            if (completionView.getObjects().isEmpty() && mConv.getListNumbers().isEmpty()) {
                if (mConvItems != null) {
                    mConv.clear();
                }
                mConvItems.remove(token);
            }
            loadComView(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * While a progress dialog is shown, a parallel background task runs CONFIG.addNumberToSecret,
     * then looks up the number's thread in the group and falls back to the Conv that call
     * returned. Afterwards group 1 and mGroup both get an update broadcast with the thread id, and
     * the conversation opens.
     */
    protected void setDataTolock(final GroupNumber number) {
        AsyncTaskCompat task = new AsyncTaskCompat<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                createProgreeBar(true);

            }

            @Override
            protected Void doInBackground(Void... params) {
                Conv convBk = CONFIG.addNumberToSecret(ComposeActivity.this, mGroup, number);
                // mConv is assigned on the background thread and read only after the task ends, in
                // onPostExecute.
                mConv = mDb.getThread(convBk.getNumber(), mGroup.id);
                if (mConv == null) {
                    mConv = convBk;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dismissProgreeBar();
                SmsApp.sendBroadcastUpdate(getBaseContext(), new Group.Builder().setId(1L).build(), mConv.id);
                SmsApp.sendBroadcastUpdate(getBaseContext(), mGroup, mConv.id);
                startConv(mConv);
            }

        };
        task.executeParallely(new Void[0]);
    }

    /**
     * Passes the group, thread id, conversation, any share intent from the caller and the
     * scheduler flag to ConvActivity, then finishes so Back does not return to this screen.
     */
    protected void startConv(Conv conv) {
        Intent intent = new Intent(ComposeActivity.this, ConvActivity.class);
        intent.putExtra("mGroup", mGroup);
        intent.putExtra("_id", conv.threadId);
        intent.putExtra("conv", conv);
        intent.putExtra("_extra_share_intent",
                (Parcelable) getIntent().getParcelableExtra("_extra_share_intent"));
        intent.putExtra("_extra_scheduler", mFutureScheduler);
        intent.putExtra("EXTRA_SPAM_KEY", true);
        startActivity(intent);
        finish();
    }

}
