/*
 * A message compose bar for one conversation, built from an edit field with a character counter,
 * send buttons, and a panel area that swaps between an emoji keyboard, a grid of attachment
 * actions and a spacer the size of the soft keyboard. onFinishInflate wires the child views and
 * posts the panel setup, and the host must call setConversation before anything is sent or
 * drafted, since group and conv are read almost everywhere. Typed text flows through the
 * TextWatcher into the shared mComposing object, and attachments arrive through
 * AttachSingleFileTask or the setAttachment* setters. sendMessage then routes mComposing to
 * sendSms, to sendMms or to scheduled storage, and fills placeholders through location callbacks
 * first. Storage splits on group.isSaveToDb(): DbHelper holds the app's own threads, while
 * SmsHelper and system thread ids are used otherwise. onDestroy writes, updates or deletes the
 * draft once, guarded by saveDraft.
 */
package com.mivavan.smsplus.view;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.chathead.ConvWrapper;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.mms.Settings;
import com.mivavan.smsplus.model.ComposingMess;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.receiver.ObService;
import com.mivavan.smsplus.receiver.SchedulerReciverMess;
import com.mivavan.smsplus.receiver.SmsMmsReceiver;
import com.mivavan.smsplus.receiver.TaskService;
import com.mivavan.smsplus.style.PersonalizedHelper;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.ui.box.CacheConv;
import com.mivavan.smsplus.ui.compose.Composable;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.ui.dialog.DialogChoiceSend;
import com.mivavan.smsplus.util.AsyncTaskCompat;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.SIMUtils;
import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.util.Util;
import com.mivavan.smsplus.view.emojicon.EmojiconEditText;
import com.mivavan.smsplus.view.emojicon.EmojiconRecentsManager;
import com.mivavan.smsplus.view.emojicon.EmojiconTextView;
import com.mivavan.smsplus.view.emojicon.emoji.Emojicon;
import com.klinker.android.send_message.ApnUtils;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click, long-click, emoji-click and emoji-backspace listener, so every send
 * control, the emoji toggle and the emoji panel report to this one instance; doOnClick and
 * onLongClick tell the sources apart by view id.
 */
public class ComposeView extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener, EmojiconGridView.OnEmojiconClickedListener,
        EmojiconsView.OnEmojiconBackspaceClickedListener {
    Context context;
    /**
     * Attachments views
     */
    private AttachmentView mAttachmentView = null;
    /**
     * Inflated from its ViewStub on first use by initTimeSchedulerView and null until then, so
     * callers reach it through updateTimeSchedulerView rather than directly.
     */
    private TimeSchedulerView timeSchedulerView = null;
    /**
     * Chooses the storage for everything this view writes: when isSaveToDb() is true, threads and
     * messages go to DbHelper; otherwise they go to the system store through SmsHelper, with
     * thread ids from Utils.getOrCreateThreadId. Null until setConversation.
     */
    public Group group;
    Conv conv;
    EmojiconEditText mEditSms;
    /**
     * The message being edited. The TextWatcher writes its body on every change, and loadDraft,
     * the attachment setters and the scheduler fill the rest. resetComposing replaces the whole
     * object, so code holding an earlier reference, such as the cmp copy in sendMms, keeps the old
     * values.
     */
    ComposingMess mComposing;
    Animation mAnimationIn;
    DbHelper mDb;
    TextView mCharater_count;
    ActionAdapter mAdapter;
    Handler mHandler = new Handler();
    private BaseActivity activity;
    Settings settings;

    private ConvWrapper.MyBackPress myBackPress;
    private LinearLayout mMultimediaViews;
    private View mMutimediaContainer;
    private ImageView mEmojiActionView;
    private ImageButton mImgSend;
    private TextView mTvSend1;
    private TextView mTvSend2;
    private GridView mGridMediaView;
    private EmojiconsView mEmojiView;
    private int mMaxHeight;
    private View mfakeView;
    private ConvActivity.keyBoardShow keyBoardShowCallBack;
    private SmsHelper mSms;
    private CallBackCompose callBackCompose;
    public LinearLayout mLayoutFrequentEmoji;
    private EmojiconRecentsManager mRecentManager;

    /**
     * Every constructor ends in init, which needs only the context; child views are looked up
     * later in onFinishInflate, once the layout exists.
     */
    public ComposeView(Context context) {
        super(context);
        init(context);
    }

    public ComposeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ComposeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21, so this constructor is
     * marked for that level.
     */
    @TargetApi(21)
    public ComposeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Delegates to the Composable host. With no host set, the tap does nothing beyond the spinner
     * that doAction has already added to the cell.
     */
    private void acquireLocation() {
        if (null != mComposable) {
            mComposable.onPickLocation(this);
        }
    }

    /**
     * Heights of 150 px or less are ignored as not being a keyboard. A new height is stored
     * through CONFIG.setHeightKeyBoard, sizes the panel container and raises the grid rows through
     * setHeightGrid; for example, 800 makes the container 800 px tall and the rows at least 400
     * px.
     */
    void changeKeyboardHeight(int height) {
        if (height > 150) {
            if (keyboardHeight != height) {
                CONFIG.setHeightKeyBoard(context, height);
                keyboardHeight = height;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, keyboardHeight);
                mMultimediaViews.setLayoutParams(params);
                if (null != mAdapter) {
                    mAdapter.setHeightGrid(keyboardHeight);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set only by checkChangeData in onDestroy. The draft is written or removed only when this is
     * true, that is, when the body or attachment type differs from the values loadDraft recorded.
     */
    private boolean changeData = false;

    /**
     * Mode 0 shows the emoji panel, 1 the attachment grid and 2 the space kept for the soft keyboard.
     */
    private void changeView(int mode) {
        // In landscape the panel area gets at least 350 px, even if the measured keyboard was
        // shorter. This raises keyboardHeight itself, so later calls to changeKeyboardHeight
        // compare against 350.
        if (checkLandCape() && keyboardHeight < 350) {
            keyboardHeight = 350;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, keyboardHeight);
            mMultimediaViews.setLayoutParams(params);
            mMultimediaViews.invalidate();
            if (null != mAdapter) {
                mAdapter.setHeightGrid(keyboardHeight);
                mAdapter.notifyDataSetChanged();
            }
        }
        // Picking a new mode shows its panel. Picking the current mode again toggles it: mode 0
        // collapses everything and brings the soft keyboard back, mode 1 just collapses, and mode
        // 2 stays as it is because the spacer already holds the keyboard's place.
        if (this.mode != mode) {
            this.mode = mode;
            setViewKEyBoardShow(true);
            switch (mode) {
                case 0:
                    // The emoji and grid modes hide the soft keyboard first, so the panel takes
                    // the keyboard's place at the same height instead of stacking under it.
                    hideSoftKeyBoard();
                    mMultimediaViews.setVisibility(View.VISIBLE);
                    mEmojiView.setVisibility(View.VISIBLE);
                    if (null != mAnimationIn) {
                        mEmojiView.startAnimation(mAnimationIn);
                    }
                    mGridMediaView.setVisibility(View.INVISIBLE);
                    mfakeView.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    hideSoftKeyBoard();
                    mMultimediaViews.setVisibility(View.VISIBLE);
                    mGridMediaView.setVisibility(View.VISIBLE);
                    if (null != mAnimationIn) {
                        mGridMediaView.startAnimation(mAnimationIn);
                    }
                    mEmojiView.setVisibility(INVISIBLE);
                    mfakeView.setVisibility(INVISIBLE);
                    break;
                // Mode 2 leaves the soft keyboard alone and shows only fakeView, so the layout
                // keeps the height the keyboard covers.
                case 2:
                    mMultimediaViews.setVisibility(View.VISIBLE);
                    mfakeView.setVisibility(View.VISIBLE);
                    mGridMediaView.setVisibility(INVISIBLE);
                    mEmojiView.setVisibility(INVISIBLE);
                default:break;
            }
        } else {
            if (mode != 2) {
                goneAllMode();
                if (mode == 0) {
                    showSoftKeyboard();
                }
            }
        }
        // Runs on every path, so the toggle icon matches mode even when nothing else changed.
        refreshMood();

    }

    /**
     * Returns true when the two strings differ, treating null and empty as equal.
     */
    private boolean check2String(String str1, String str2) {
        // Traced: (null, "") gives false, ("a", null) gives true, ("a", "a") gives false and ("a",
        // "b") gives true.
        if (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
            return false;
        }else if (!TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2)){
            return !str1.equals(str2);
        }else if (!TextUtils.isEmpty(str1)){
            return TextUtils.isEmpty(str2);
        }else if (!TextUtils.isEmpty(str2)){
            return TextUtils.isEmpty(str1);
        }
        return true;
    }

    /**
     * Compares against bodyTemp and contentTypeTemp from loadDraft. sendSuscess nulls bodyTemp and
     * sendMms may null contentTypeTemp, but because null and empty compare equal, a composer left
     * empty after a send does not count as changed, while new text does.
     */
    private void checkChangeData() {
        changeData = check2String(bodyTemp, mComposing.body)  || check2String(contentTypeTemp, mComposing.attachmentCt);
    }

    private boolean checkLandCape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Acts only for app-database groups, where AttachSingleFileTask stored a copy through
     * BitmapUtil.saveBitmap; for other groups the attachment data is the picked uri and is left
     * alone. Any failure is swallowed, so clearing an attachment never throws.
     */
    void deleteFile(String uri) {
        try {
            if (group.isSaveToDb()){
                if (!TextUtils.isEmpty(uri)) {
                    BitmapUtil.deleteFile(uri);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Positions are the action ids from initListAction, from 0 (camera) to 5 (text picker). The
     * tapped cell first shows a spinner through addLoadding, which stays until clearLoading runs;
     * AttachSingleFileTask calls it after a successful load.
     */
    void doAction(int position) {
        mAdapter.addLoadding(position);
        switch (position) {
            case 0:
                startCamera();
                break;
            case 1:
                startPhotoPicker();
                break;
            case 2:
                pickContact();
                break;
            case 3:
                acquireLocation();
                break;
            case 4:
                startPickTimeToScheduler();
                break;
            case 5:
                startPickTextToSms();
                break;
        }
    }

    /**
     * Copies each ConvItem's number, in list order, into an array of the same length; an empty
     * list yields an empty array.
     */
    String[] getArrayAddress(ArrayList<ConvItem> number) {
        int size = number.size();
        String[] numbers = new String[number.size()];
        for (int i = 0; i < size; i++) {
            numbers[i] = number.get(i).getNumber();
        }
        return numbers;
    }

    /**
     * The last accepted keyboard height in pixels. It is 0 until changeKeyboardHeight takes a
     * value above 150, and changeView can raise it to 350 in landscape.
     */
    private int keyboardHeight;

    private void handleSendMultipleFiles(Intent intent) {
        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The compose bar holds one attachment, so the first shared file is the one attached.
        if (fileUris != null && !fileUris.isEmpty())
            new ComposeView.AttachSingleFileTask(this).execute(fileUris.get(0));
    }

    /**
     * Loads the single EXTRA_STREAM uri off the main thread. A missing extra reaches the task as
     * null, whose catch returns null and shows the load-error toast.
     */
    private void handleSharedFile(Intent intent) {
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        ComposeView.AttachSingleFileTask task = new ComposeView.AttachSingleFileTask(this);
        task.execute(fileUri);
    }

    /**
     * Replaces, rather than appends to, the current text; empty or missing text leaves the field
     * as it is.
     */
    private void handleSharedText(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) {
            setText(text);
        }
    }

    /**
     * Besides the text, EXTRA_TEMPLATE is read as a uri string and attached the same way a shared
     * image is.
     */
    private void handleTextShare(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) {
            setText(text);
        }
        String type = intent.getStringExtra(Intent.EXTRA_TEMPLATE);
        if (!TextUtils.isEmpty(type)) {
            ComposeView.AttachSingleFileTask task = new ComposeView.AttachSingleFileTask(this);
            task.execute(Uri.parse(type));
        }
    }

    /**
     * Reads the sms_body extra that messaging VIEW intents carry; an empty value leaves the field
     * unchanged.
     */
    private void handleViewText(Intent intent) {
        String text = intent.getStringExtra("sms_body");
        if (!TextUtils.isEmpty(text)) {
            setText(text);
        }
    }

    /**
     * Runs from the runnable posted in onFinishInflate. The adapter gets the conv set at that
     * moment; setConversation pushes later changes through updateViewMutimedia, which does nothing
     * while the adapter does not exist yet.
     */
    void inflaterDataMediaView() {
        mEmojiView.setOnEmojiconBackspaceClickedListener(this);
        mEmojiView.setOnEmojiconClickedListener(this);
        mEmojiView.loadData();
        mEmojiView.setHeight(keyboardHeight);
        mAdapter = new ActionAdapter(this, context, initListAction(), conv, keyboardHeight);
        mGridMediaView.setAdapter(mAdapter);
        mGridMediaView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                doAction(position);
            }
        });
    }

    /**
     * Looks up the panel container and its three children, so it must run after the layout has
     * been inflated, as it does in onFinishInflate.
     */
    private void inflaterMediaView() {
        mMultimediaViews = (LinearLayout) findViewById(R.id.mMultimediaViews);
        mGridMediaView = (GridView) mMultimediaViews.findViewById(R.id.mGridMediaView);
        mGridMediaView.setClickable(true);
        mEmojiView = (EmojiconsView) mMultimediaViews.findViewById(R.id.aid_key_board_content);
        mfakeView = mMultimediaViews.findViewById(R.id.fakeView);
    }

    /**
     * Runs before any child view exists, so it only fetches the helpers and prepares an empty
     * mComposing. conv is still null here, so the number lookup in resetComposing fails silently,
     * and setConversation fills the number in later.
     */
    private void init(Context context) {
        this.context = context;
        mSms = SmsHelperFactory.get(context);
        mDb = DbHelper.getInstance(context);
        mMaxHeight = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        resetComposing();
        sendLikeSms = CONFIG.isSendSms(context);

    }

    /**
     * Works asynchronously: settings is refreshed with Settings.get(context, true) only inside the
     * finish callback.
     */
    private void initApns() {
        ApnUtils.initDefaultApns(context, new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                settings = Settings.get(context, true);
            }
        });
    }

    /**
     * An empty MMSC in the loaded settings triggers APN initialisation in the background;
     * otherwise the loaded settings are used as they are.
     */
    void initMmsSettings() {
        settings = Settings.get(context);
        if (TextUtils.isEmpty(settings.getMmsc())) {
            initApns();
        }
    }

    /**
     * Dual-SIM devices hide lltSend1, and all other devices hide lltSend2. In doOnClick, lblSend1
     * sends with type 0 and lblSend2 with type 1.
     */
    private void initSimView() {
        if (SIMUtils.isDualSim(context)) {
            findViewById(R.id.lltSend1).setVisibility(GONE);
        } else {
            findViewById(R.id.lltSend2).setVisibility(GONE);
        }
    }

    /**
     * Inflates the attachment view only once, but re-binds conv, mComposing and the callback on
     * every call. That matters because resetComposing swaps in a new mComposing object.
     */
    private void initAttachmentView() {
        initMmsSettings();
        if (mAttachmentView == null) {
            mAttachmentView = (AttachmentView) ((ViewStub) findViewById(R.id.viewStubAttachment)).inflate();
        }
        mAttachmentView.setConversation(conv, mComposing);
        mAttachmentView.setOnAttachmentCallback(new AttachmentView.OnAttachmentCallback() {
            @Override
            public void onDeleteAttachment() {
                // In system-store groups, the id of the first draft whose attachment is deleted is
                // kept in idMmsDraftOld, only while that field is still negative, so that
                // onDestroy can pass it to deleteMMS.
                if ((!group.isSaveToDb()) && (idMmsDraftOld < 0L))
                    idMmsDraftOld = mComposing.id;
                deleteFile(mComposing.attachmentData);
                // Clearing these fields turns the composer back into plain text;
                // updateAttachmentView then hides the view, and updateStyleSms swaps the send
                // icon.
                mComposing.isMms = false;
                mComposing.attachmentThumb = null;
                mComposing.attachmentBitmap = null;
                mComposing.attachmentData = null;
                mComposing.attachmentCt = "";
                mComposing.attachmentId = -1L;
                updateAttachmentView();
            }

            @Override
            public void onViewAttachment() {
                Util.showAttachImage(context, mComposing);
            }
        });

    }

    private View rootComPose;

    /**
     * Built only on first use. Its background takes colorBg as it stands at that moment, which is
     * the conversation colour only if setConversation has already run.
     */
    private void initTimeSchedulerView() {
        if (timeSchedulerView == null) {
            initMmsSettings();
            timeSchedulerView = (TimeSchedulerView) ((ViewStub) findViewById(R.id.viewStubTimeScheduler)).inflate();
            timeSchedulerView.setBackgroundColor(colorBg);
            timeSchedulerView.setConversation(conv, mComposing);
            timeSchedulerView.setOnAttachmentCallback(new TimeSchedulerView.OnAttachmentCallback() {
                @Override
                public void onDeleteAttachment() {
                    // Removing the schedule sets the date to now. updateTimeSchedulerView then
                    // hides the view, because the date is no longer in the future, and sendMessage
                    // will send immediately.
                    mComposing.setDate(System.currentTimeMillis());
                    updateTimeSchedulerView();
                }
            });
            timeSchedulerView.findViewById(R.id.lblSchedule).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPickTimeToScheduler();
                }
            });
        }
    }

    /**
     * The six action ids 0 to 5, in grid order. doAction and ActionAdapter.getIcon decode the same
     * ids, so adding an action means changing all three.
     */
    private ArrayList initListAction() {
        ArrayList list = new ArrayList();
        list.add(0);
        list.add(1);
        list.add(2);
        list.add(3);
        list.add(4);
        list.add(5);
        return list;
    }

    /**
     * Records mComposing with whatever type it currently has. In system-store groups, a negative
     * conv.id gets a thread id created from the conversation's numbers, which is written back to
     * conv.id and conv.threadId. App-database groups save the thread first and then the message,
     * keeping the returned id. Both paths finish with the broadcasts in updateUI.
     */
    private void insertSms() {
        if (!group.isSaveToDb()) {
            mComposing.setDate(System.currentTimeMillis());
            if (conv.id >= 0) {
                mComposing.threadId = conv.id;
            } else {
                long id = Utils.getOrCreateThreadId(context, Util.converArrayString(conv.getListNumbers()));
                conv.id = id;
                conv.threadId = id;
                mComposing.threadId = id;
            }
            mSms.insertOrUpdateSms(mComposing);
        } else {
            conv.groupId = group.id;
            mDb.insertOrUpdateSecretThread(conv);
            mComposing.threadId = conv.threadId;
            mComposing.groupdId = group.id;
            mComposing.setDate(System.currentTimeMillis());
            mComposing.id = mDb.insertOrUpdateSecretMess(mComposing);
        }
        updateUI();
    }

    /**
     * For app-database groups the draft comes from DbHelper; otherwise a stored MMS draft is
     * preferred over an SMS draft. Whatever is found, or not found, bodyTemp and contentTypeTemp
     * record the starting state that checkChangeData compares against in onDestroy.
     */
    private void loadDraft() {
        Mess dr = null;
        if (group != null && group.isSaveToDb()) {
            dr = mDb.queryDraftMess(conv.threadId);
        } else {
            dr = mSms.queryDraftMms(conv.threadId);
            if (dr != null) {
                dr.isMms = true;
                dr.loadMMSFromDefault(mSms);
            } else {
                dr = mSms.queryDraftSms(conv.threadId);
                if (dr != null) {
                    dr.isMms = false;
                }
            }
        }

        // draftTemMms remembers whether the stored draft was an MMS, so that onDestroy and
        // sendSuscess know which table holds mComposing.id if the type changes later.
        if (dr != null) {
            mComposing.body = dr.body;
            mComposing.id = dr.id;
            mComposing.setDate(dr.getDate());
            mComposing.idMessOnDevice = dr.idMessOnDevice;
            mComposing.isMms = dr.isMms;
            draftTemMms = dr.isMms;
            if (dr.isMms) {
                mComposing.attachmentCt = dr.attachmentCt;
                mComposing.attachmentId = dr.attachmentId;
                mComposing.attachmentData = dr.attachmentData;
                loadImageMMs();
            }
            mEditSms.setText(mComposing.body);
            mEditSms.setSelection(mEditSms.getText().length());
            // A draft dated in the future is restored with its date, which reopens the scheduler
            // view.
            if (mComposing.getDate() > System.currentTimeMillis()) {
                setTimeScheduler(mComposing.getDate());
            }
        }
        bodyTemp = mComposing.body;
        contentTypeTemp = mComposing.attachmentCt;
    }

    private String bodyTemp = "";
    private String contentTypeTemp = "";

    /**
     * Decodes the image off the main thread, then sets both the full bitmap and the thumbnail on
     * the main thread, which refreshes the attachment view and the send icon.
     */
    private void loadImageMMs() {
        new AsyncTaskCompat<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = Util.getMmsImage(context, mComposing.attachmentId, mComposing.attachmentData, true);
                // an image stored only as an MMS part gets its part uri as attachment data
                if ((TextUtils.isEmpty(mComposing.attachmentData)) && (mComposing.attachmentId > 0L) && (bitmap != null))
                    mComposing.attachmentData = ("content://mms/part/" + mComposing.attachmentId);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    setAttachmentBitmap(bitmap);
                    setAttachmentThumb(bitmap);
                } else {
                    // The literal 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(context, R.string.error_load_bitmap, 0).show();
                }
                super.onPostExecute(bitmap);
            }
        }.executeParallely();
    }

    /**
     * Acts only on unread conversations: app-database threads are updated and broadcast here, and
     * system threads are marked through TaskService. It runs first in onDestroy, and because
     * errors are only logged, the draft handling after it still runs.
     */
    private void markIsRead() {
        try {
            if (!conv.read) {
                if (group.isSaveToDb()) {
                    conv.read = true;
                    DbHelper.getInstance(context).updateSecretThread(conv);
                    SmsApp.sendBroadcastUpdate(context, group, conv.id);
                } else {
                    TaskService.markAsRead(context, conv, group);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from dispatchKeyEvent only when listerBack is true, so setOnBackPress must have been
     * called before setListerBack(true).
     */
    private void onBackKeyPressed() {
        myBackPress.callbackCall();
    }

    /**
     * On failure, the message is recorded with type 5 through sendSuscess. A successful send was
     * already recorded with type 4 by sendSms before dispatch, so success only clears the field
     * and starts a fresh message through resetViewSend.
     */
    private void onTextSendUpdate(boolean success) {
        if (!success) {
            Toast.makeText(context, R.string.message_sent_error, Toast.LENGTH_SHORT).show();
            sendSuscess(5);
        }
        mEditSms.setText("");
        resetViewSend();
    }

    private void pickContact() {
        if (null != mComposable) {
            mComposable.onPickContact(this);
        }
    }

    /**
     * Shows the ab_ic_typing icon while the emoji panel is up (mode 0), and the
     * ab_ic_mutil_media_keyboard icon otherwise.
     */
    private void refreshMood() {
        if (mode == 0) {
            mEmojiActionView.setImageDrawable(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_typing)));
        } else {
            mEmojiActionView.setImageDrawable(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_mutil_media_keyboard)));
        }
    }

    /**
     * Replaces mComposing with a fresh non-MMS message dated now. The first number of the
     * conversation is copied in when conv is set; any failure, such as a null conv or an empty
     * list, is ignored.
     */
    private void resetComposing() {
        mComposing = new ComposingMess();
        mComposing.isMms = false;
        mComposing.setDate(System.currentTimeMillis());
        mComposing.attachmentBitmap = null;
        mComposing.attachmentThumb = null;
        try {
            mComposing.number = conv.getListNumbers().get(0).getNumber();
        } catch (Throwable e) {

        }
    }

    /**
     * Setting the date to 0 before updateTimeSchedulerView hides the scheduler view. Clearing the
     * text fires the watcher, which writes an empty body into the new mComposing, and
     * updateAttachmentView hides the attachment; another fresh message is then created. In
     * scheduler mode the host is told through finishFuture. Finally sendLikeSms is reloaded and
     * the SMS or MMS question is enabled again.
     */
    void resetViewSend() {
        mComposing.setDate(0);
        updateTimeSchedulerView();
        resetComposing();
        mEditSms.setText("");
        updateAttachmentView();
        resetComposing();
        if (mScheduler) {
            try {
                if (null != callBackCompose) {
                    callBackCompose.finishFuture();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        sendLikeSms = CONFIG.isSendSms(context);
        askChoiceTypeSend = true;
    }

    /**
     * Sends the composed message now, or stores it as scheduled when its date lies in the future.
     * Bodies holding the <NAME_CONTACT>, <ADDRESS> or <MAP_URL> placeholders are filled in first.
     */
    void sendMessage(int type) {
        // A single-number system-store conversation whose number DbHelper.checkNumber(number, 2)
        // flags is refused with a toast; nothing is sent or saved.
        if (showWrongWhenSendMessInSecrect()) {
            Toast.makeText(context, R.string.can_not_send_to_group, Toast.LENGTH_LONG).show();
        } else {
            // A text-only message becomes an MMS for group conversations unless sendLikeSms is
            // set. When the ask setting is on and no choice has been made yet, checkCanSendSms is
            // raised for groups, which opens DialogChoiceSend below instead of sending. For
            // example, with three recipients, sendLikeSms false and askChoiceTypeSend true, isMms
            // becomes true and the dialog shows.
            if (!mComposing.isMms) {
                mComposing.isMms = conv.getListNumbers().size() > 1 && !sendLikeSms;
                if (CONFIG.isShowAskSendSms(context)) {
                    if (!sendLikeSms && askChoiceTypeSend) {
                        checkCanSendSms = true && (conv.getListNumbers().size() > 1);
                    }
                }
            }
            // A date of now or in the past sends immediately; a future date stores the message as
            // scheduled.
            if (!checkCanSendSms) {
                if (mComposing.getDate() <= System.currentTimeMillis()) {
                    if (null != mComposing) {
                        if (mComposing.isMms) {
                            // An MMS always carries a body: an empty one is replaced with a single
                            // space.
                            String body = mComposing.body;
                            body = body = !TextUtils.isEmpty(body) ? body : " ";
                            mComposing.body = body;
                            // <NAME_CONTACT> is filled right away, but only for contact-book
                            // conversations: it becomes the first number's name, or is removed if
                            // loading fails, and is left in place otherwise. The location
                            // placeholders wait for SmsLocationConnectionCallbacks, and the send
                            // happens inside its callbacks.
                            if (body.contains("<ADDRESS>") || body.contains("<NAME_CONTACT>") || body.contains("<MAP_URL>")) {
                                if (body.contains("<NAME_CONTACT>")) {
                                    if (conv.getIsContactBook()) {
                                        try {
                                            conv.loadContactInfo(context);
                                            mComposing.body = mComposing.body.replace("<NAME_CONTACT>", conv.getListNumbers().get(0).name);
                                        } catch (Throwable e) {
                                            mComposing.body = mComposing.body.replace("<NAME_CONTACT>", "");
                                        }
                                    }
                                }
                                // With both <ADDRESS> and <MAP_URL>, the link fills <MAP_URL>
                                // and the address result sends. Nothing goes out until the
                                // location request answers.
                                if (body.contains("<ADDRESS>") && body.contains("<MAP_URL>")) {
                                    new SmsLocationConnectionCallbacks(context, new SmsLocationConnectionCallbacks.callBackLocationRequest() {
                                        @Override
                                        public void failRequest() {
                                            // sendMms(true) stores the message with type 5 instead
                                            // of transmitting it.
                                            sendMms(true);
                                            try {
                                                Thread.sleep(100L);
                                            } catch (Throwable ignored) {
                                            }
                                        }

                                        @Override
                                        public void getAddress(String address) {
                                            if (!TextUtils.isEmpty(address))
                                                mComposing.body = mComposing.body.replace("<ADDRESS>", address);
                                            // An empty address leaves <ADDRESS> in place and
                                            // stores the message with type 5 rather than sending
                                            // it.
                                            sendMms(TextUtils.isEmpty(address));
                                            try {
                                                Thread.sleep(100L);
                                            } catch (Throwable ignored) {
                                            }
                                        }

                                        @Override
                                        public void getLocationLink(String link) {
                                            if (!TextUtils.isEmpty(link))
                                                mComposing.body = mComposing.body.replace("<MAP_URL>", link);
                                        }
                                    });
                                } else if (body.contains("<ADDRESS>")) {
                                    new SmsLocationConnectionCallbacks(context, new SmsLocationConnectionCallbacks.callBackLocationRequest() {
                                        @Override
                                        public void failRequest() {
                                            sendMms(true);
                                            try {
                                                Thread.sleep(100L);
                                            } catch (Throwable ignored) {
                                            }
                                        }

                                        @Override
                                        public void getAddress(String address) {
                                            if (!TextUtils.isEmpty(address))
                                                mComposing.body = mComposing.body.replace("<ADDRESS>", address);
                                            sendMms(TextUtils.isEmpty(address));
                                            try {
                                                Thread.sleep(100L);
                                            } catch (Throwable ignored) {
                                            }
                                        }

                                        @Override
                                        public void getLocationLink(String link) {
                                        }
                                    });
                                } else if (body.contains("<MAP_URL>")) {
                                    new SmsLocationConnectionCallbacks(context, new SmsLocationConnectionCallbacks.callBackLocationRequest() {
                                        @Override
                                        public void failRequest() {
                                            sendMms(true);
                                            try {
                                                Thread.sleep(100L);
                                            } catch (Throwable ignored) {
                                            }
                                        }

                                        @Override
                                        public void getAddress(String address) {
                                        }

                                        @Override
                                        public void getLocationLink(String link) {
                                            if (!TextUtils.isEmpty(link))
                                                mComposing.body = mComposing.body.replace("<MAP_URL>", link);
                                            // Only the link is needed here, so the MMS is sent
                                            // even when the link came back empty, in which case
                                            // <MAP_URL> stays in the text.
                                            sendMms(false);
                                            try {
                                                Thread.sleep(100L);
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                    });
                                }else if (body.contains("<NAME_CONTACT>")){
                                    // Only <NAME_CONTACT> was present, and it was handled above,
                                    // so the MMS is sent at once.
                                    sendMms(false);
                                    try {
                                        Thread.sleep(100);
                                    } catch (Throwable e) {
                                    }
                                }

                            } else {
                                sendMms(false);
                                try {
                                    Thread.sleep(100);
                                } catch (Throwable e) {
                                }
                            }
                        } else {
                            // SMS path: an empty body sends nothing and leaves the composer
                            // untouched.
                            String body = mComposing.body;
                            if (!TextUtils.isEmpty(body)) {
                                if (body.contains("<ADDRESS>") || body.contains("<NAME_CONTACT>") || body.contains("<MAP_URL>")) {
                                    // Unlike the MMS branch, the name is filled in whenever any
                                    // placeholder is present; replace does nothing when
                                    // <NAME_CONTACT> is absent.
                                    if (conv.getIsContactBook()) {
                                        try {
                                            conv.loadContactInfo(context);
                                            mComposing.body = mComposing.body.replace("<NAME_CONTACT>", conv.getListNumbers().get(0).name);
                                        } catch (Throwable e) {
                                            mComposing.body = mComposing.body.replace("<NAME_CONTACT>", "");
                                        }
                                    }
                                    if (body.contains("<ADDRESS>") && body.contains("<MAP_URL>")) {
                                        new SmsLocationConnectionCallbacks(context, new SmsLocationConnectionCallbacks.callBackLocationRequest() {
                                            @Override
                                            public void failRequest() {
                                                // The SMS callbacks call sendSms and then
                                                // resetViewSend themselves. With isADDLater true,
                                                // sendSms does not transmit: it records the message
                                                // with type 5 and shows the cant_send_message_long
                                                // toast.
                                                sendSms(type, true);
                                                resetViewSend();
                                            }

                                            @Override
                                            public void getAddress(String address) {
                                                if (!TextUtils.isEmpty(address)) {
                                                    mComposing.body = mComposing.body.replace("<ADDRESS>", address);
                                                    sendSms(type, false);
                                                } else {
                                                    sendSms(type, true);
                                                }
                                                resetViewSend();
                                            }

                                            @Override
                                            public void getLocationLink(String link) {
                                                if (!TextUtils.isEmpty(link))
                                                    mComposing.body = mComposing.body.replace("<MAP_URL>", link);
                                            }
                                        });
                                    } else if (body.contains("<ADDRESS>")) {
                                        new SmsLocationConnectionCallbacks(context, new SmsLocationConnectionCallbacks.callBackLocationRequest() {
                                            @Override
                                            public void failRequest() {
                                                sendSms(type, true);
                                                resetViewSend();
                                            }

                                            @Override
                                            public void getAddress(String address) {
                                                if (!TextUtils.isEmpty(address)) {
                                                    mComposing.body = mComposing.body.replace("<ADDRESS>", address);
                                                    sendSms(type, false);
                                                } else {
                                                    sendSms(type, true);
                                                }
                                                resetViewSend();
                                            }

                                            @Override
                                            public void getLocationLink(String link) {
                                            }
                                        });
                                    } else if (body.contains("<MAP_URL>")) {
                                        new SmsLocationConnectionCallbacks(context, new SmsLocationConnectionCallbacks.callBackLocationRequest() {
                                            @Override
                                            public void failRequest() {
                                                sendSms(type, true);
                                                resetViewSend();
                                            }

                                            @Override
                                            public void getAddress(String address) {
                                            }

                                            @Override
                                            public void getLocationLink(String link) {
                                                if (!TextUtils.isEmpty(link)) {
                                                    mComposing.body = mComposing.body.replace("<MAP_URL>", link);
                                                    sendSms(type, false);
                                                } else {
                                                    sendSms(type, true);
                                                }
                                                resetViewSend();
                                            }
                                        });
                                    } else if (body.contains("<NAME_CONTACT>")) {
                                        sendSms(type, false);
                                        resetViewSend();
                                    }
                                } else {
                                    // Plain text without placeholders: sendSms resets the composer
                                    // itself through onTextSendUpdate, so no resetViewSend call
                                    // follows here.
                                    sendSms(type, false);
                                }
                            }
                        }
                    }
                } else {
                    // Scheduled path: DateUtils turns the date into a relative span, such as "in 2
                    // hours", for the toast.
                    Toast.makeText(context, context.getString(R.string.you_scheduler_to, DateUtils.getRelativeTimeSpanString(mComposing.getDate())), Toast.LENGTH_SHORT).show();
                    // App-database groups save the message with type 6 into their own thread, then
                    // copy the message id into idMessOnDevice and save again so both fields agree.
                    // System-store groups go through CONFIG.insertScheduledInboxMess instead. Both
                    // paths broadcast the update, start the scheduler by broadcast and reset the
                    // composer.
                    if (group.isSaveToDb()) {
                        if (mComposing.isMms) {
                            conv.body = mComposing.body;
                            conv.isMms = true;
                            conv.setDate(mComposing.getDate());
                            conv.attachmentCt = mComposing.attachmentCt;
                            conv.type = 6;
                            conv.groupId = group.id;
                            mDb.insertOrUpdateSecretThread(conv);
                            mComposing.threadId = conv.threadId;
                            mComposing.type = 6;
                            mComposing.groupdId = group.id;
                            mComposing.isMms = true;
                            mComposing.id = mDb.insertSecretMess(mComposing);
                        } else {
                            mComposing.type = 6;
                            mComposing.read = 1;
                            mComposing.groupdId = group.id;
                            conv.groupId = group.id;
                            mDb.insertOrUpdateSecretThread(conv);
                            mComposing.threadId = conv.threadId;
                            mComposing.groupdId = group.id;
                            mComposing.id = mDb.insertSecretMess(mComposing);
                        }
                        mComposing.idMessOnDevice = mComposing.id;
                        mDb.insertOrUpdateSecretMess(mComposing);
                        SmsApp.sendBroadcastUpdate(context, group, conv.threadId);
                        SmsApp.sendBroadcastConv(context, conv.threadId);
                    } else {
                        CONFIG.insertScheduledInboxMess(context, mComposing, group.id, conv);
                        SmsApp.sendBroadcastUpdate(context, group, conv.threadId);
                        SmsApp.sendBroadcastConv(context, conv.threadId);
                    }
                    SchedulerReciverMess.broadcast(context, "com.rootuninstaller.sms_start_scheduler");
                    resetViewSend();
                }
            } else {
                // The choice clears checkCanSendSms and askChoiceTypeSend, so the recursive
                // sendMessage call skips the question and sends with the chosen type;
                // updateStyleSms then redraws the send icon.
                Util.hiddenKeyBoard(mEditSms);
                new DialogChoiceSend(getContext(), new DialogChoiceSend.CallBack() {
                    @Override
                    public void callSendBysms(boolean sendBySms) {
                        checkCanSendSms = false;
                        askChoiceTypeSend = false;
                        sendLikeSms = sendBySms;
                        // Equal to !sendBySms, so choosing SMS gives isMms false, and sendMessage
                        // keeps it false because sendLikeSms is now true.
                        mComposing.isMms = (sendBySms ^ true);
                        sendMessage(type);
                        updateStyleSms();
                    }
                }).create().show();
            }
        }
    }

    /**
     * A stored type 3 record, the type onDestroy gives saved drafts, is deleted for MMS
     * conversations before sending. contentTypeTemp is nulled along with it.
     */
    void sendMms(boolean mIsSaveDraft) {
        if (mComposing.id >= 0 && conv.isMms && mComposing.type == 3) {
            mSms.deleteMMS(mComposing.id);
            contentTypeTemp = null;
        }
        // With mIsSaveDraft true, the message is stored with type 5 and not transmitted; the
        // message_sent toast still shows, and the composer resets.
        if (mIsSaveDraft) {
            mComposing.type = 5;
            if (group.isSaveToDb()) {
                mComposing.threadId = conv.id;
                mComposing.groupdId = group.id;
                mDb.insertOrUpdateSecretMess(mComposing);
            } else {
                long threadId = Utils.getOrCreateThreadId(context, Util.converArrayString(conv.getListNumbers()));
                mComposing.threadId = threadId;
                mSms.insertOrUpdateMms(mComposing);
            }
            Toast.makeText(context, R.string.message_sent, Toast.LENGTH_SHORT).show();
            resetViewSend();
            updateUI();
        } else {
            // cmp holds a copy of the fields the worker thread needs, because onTextSendUpdate
            // below swaps mComposing for a new object right after the thread starts.
            final ComposingMess cmp = new ComposingMess();
            cmp.body = mComposing.body;
            cmp.number = mComposing.number;
            cmp.attachmentBitmap = mComposing.attachmentBitmap;
            cmp.id = mComposing.id;
            cmp.threadId = conv.threadId;
            cmp.isMms = mComposing.isMms;
            cmp.setDate(mComposing.getDate());
            cmp.type = mComposing.type;
            cmp.state = mComposing.state;
            cmp.read = mComposing.read;
            cmp.attachmentCt = mComposing.attachmentCt;
            cmp.attachmentData = mComposing.attachmentData;
            if (group.isSaveToDb()) {
                ObService.setListernerMMs(context);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // App-database threads take the message's body, date and attachment before
                    // sending, and cmp is marked as an MMS of type 4.
                    if (group.isSaveToDb()) {
                        conv.body = cmp.body;
                        conv.isMms = true;
                        conv.setDate(cmp.getDate());
                        conv.attachmentCt = cmp.attachmentCt;
                        conv.attachmentData = cmp.attachmentData;
                        conv.groupId = group.id;
                        mDb.insertOrUpdateSecretThread(conv);
                        cmp.threadId = conv.threadId;
                        cmp.isMms = true;
                        cmp.type = 4;
                    }
                    // Without MMS settings this run initializes them before sending.
                    if (settings == null) {
                        initMmsSettings();
                    }
                    if (settings != null) {
                        com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
                        sendSettings.setMmsc(settings.getMmsc());
                        sendSettings.setProxy(settings.getMmsProxy());
                        sendSettings.setPort(settings.getMmsPort());
                        new Transaction(context, sendSettings);
                        // Group messages go out as one MMS to every address, with the image set
                        // only when present. A single recipient always has setImage called, even
                        // with null, and blank text becomes one space.
                        if (conv.getListNumbers().size() > 1) {
                            String[] addresses = getArrayAddress(conv.getListNumbers());
                            Message message = new Message(cmp.body, addresses);
                            if (cmp.attachmentBitmap != null)
                                message.setImage(cmp.attachmentBitmap);
                            Util.sendMMS(context, settings, message, cmp.threadId);
                        } else {
                            Message message = new Message(cmp.body, cmp.number);
                            message.setImage(cmp.attachmentBitmap);
                            if (TextUtils.isEmpty(message.getText()))
                                message.setText(" ");
                            // threads kept in the app's own database are not tied to a system
                            // thread id
                            long threadId = !group.isSaveToDb() ? cmp.threadId : -1L;
                            Util.sendMMS(context, settings, message, threadId);
                        }
                    }
                    // Runs on the worker thread after the send call returns, and only issues the
                    // two SmsApp broadcasts.
                    updateUI();
                }
            }).start();
            // Resets the composer with success right away, before the worker thread finishes, so
            // the send result is not reported back to this view.
            onTextSendUpdate(true);
        }
    }

    /**
     * Does nothing for an empty body. With isADDLater false and an SmsManager available, the
     * message is first recorded with type 4 through sendSuscess(4), then split by divideMessage.
     * The multipart and single-part branches differ only in passing lists of PendingIntents
     * instead of single ones.
     */
    void sendSms(int type, boolean isADDLater) {
        if (!TextUtils.isEmpty(mComposing.body)) {
            boolean success = false;
            SmsManager sm = SmsManager.getDefault();
            if (!isADDLater && null != sm) {
                sendSuscess(4);
                ArrayList<String> parts = sm.divideMessage(mComposing.body);

                if (parts.size() > 1) {
                    ArrayList<PendingIntent> sentItents = new ArrayList<>();
                    ArrayList<PendingIntent> deliverItents = new ArrayList<>();

                    Intent sentIntent = new Intent(context, SmsMmsReceiver.class);
                    // PendingIntent matching ignores extras, so putting the message id in the
                    // action keeps one message's sent and delivery intents from being reused for
                    // another message.
                    sentIntent.setAction("com.rootuninstaller.ACTION_SENT_" + mComposing.id).putExtra("_id", mComposing.id);
                    sentIntent.putExtra("conv", conv.id);
                    sentIntent.putExtra("mGroup", group.id);
                    sentIntent.putExtra("_number", conv.getNumber());
                    PendingIntent sentPending = PendingIntent.getBroadcast(context, 0, sentIntent, 0);

                    Intent deliverIntent = new Intent(context, SmsMmsReceiver.class);
                    deliverIntent.setAction("com.rootuninstaller.ACTION_DELIVERY_" + mComposing.id).putExtra("_id", mComposing.id);
                    deliverIntent.putExtra("conv", conv.id);
                    deliverIntent.putExtra("mGroup", group.id);
                    deliverIntent.putExtra("_number", conv.getNumber());
                    deliverIntent.putExtra("name", conv.getDisplayLabel(context));
                    PendingIntent deliveryPending = PendingIntent.getBroadcast(context, 0, deliverIntent, 0);
                    try {
                        // Every part shares the same sent and delivery PendingIntent, so each
                        // part's callback carries identical extras.
                        for (int j = 0; j < parts.size(); j++) {
                            sentItents.add(j, sentPending);
                            deliverItents.add(j, deliveryPending);
                        }
                        // Group messages are sent to each number separately, and success is the
                        // AND of every result, so a single failure reports the whole message as
                        // failed: three results of true, false and true give false.
                        if (conv.getListNumbers().size() > 1) {
                            success = true;
                            for (ConvItem address : conv.getListNumbers()) {
                                success &= CONFIG.SMSMMS.sendSMSMultipartText(context, address.getNumber(), null, parts, sentItents, deliverItents, null, type);
                            }
                        } else {
                            success = CONFIG.SMSMMS.sendSMSMultipartText(context, conv.getNumber(), null, parts, sentItents, deliverItents, null, type);
                        }
                        onTextSendUpdate(success);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.message_sent_error, Toast.LENGTH_SHORT).show();
                        sendSuscess(5);
                        mEditSms.setText("");
                        e.printStackTrace();
                    }
                } else {
                    Intent sentIntent = new Intent(context, SmsMmsReceiver.class);
                    sentIntent.setAction("com.rootuninstaller.ACTION_SENT_" + mComposing.id).putExtra("_id", mComposing.id);
                    sentIntent.putExtra("conv", conv.id);
                    sentIntent.putExtra("mGroup", group.id);
                    sentIntent.putExtra("_number", conv.getNumber());
                    PendingIntent sentPending = PendingIntent.getBroadcast(context, 0, sentIntent, 0);

                    Intent deliverIntent = new Intent(context, SmsMmsReceiver.class);
                    deliverIntent.setAction("com.rootuninstaller.ACTION_DELIVERY_" + mComposing.id).putExtra("_id", mComposing.id);
                    deliverIntent.putExtra("conv", conv.id);
                    deliverIntent.putExtra("mGroup", group.id);
                    deliverIntent.putExtra("_number", conv.getNumber());
                    deliverIntent.putExtra("name", conv.getDisplayLabel(context));
                    PendingIntent deliveryPending = PendingIntent.getBroadcast(context, 0, deliverIntent, 0);
                    try {
                        if (conv.getListNumbers().size() > 1) {
                            success = true;
                            for (ConvItem address : conv.getListNumbers()) {
                                success &= CONFIG.SMSMMS.sendSMSText(context, address.getNumber(), null, mComposing.body, sentPending, deliveryPending, null, type);
                            }
                        } else {
                            success = CONFIG.SMSMMS.sendSMSText(context, conv.getNumber(), null, mComposing.body, sentPending, deliveryPending, null, type);
                        }
                        onTextSendUpdate(success);
                    } catch (Throwable e) {
                        sendSuscess(5);
                        Toast.makeText(context, R.string.message_sent_error, Toast.LENGTH_SHORT).show();
                        mEditSms.setText("");
                        e.printStackTrace();
                    }
                }
                // The analytics event is recorded for both branches, including when their sends
                // threw and were caught.
                Util.setAnalyticActionSendMess(context, "From conversation view");
            } else {
                // A null SmsManager, or isADDLater, records the message with type 5 and shows the
                // cant_send_message_long toast.
                sendSuscess(5);
                Toast.makeText(context, R.string.cant_send_message_long, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records mComposing under the given type (4 before dispatch, 5 on failure or when not sent)
     * and mirrors its body, type and the current time onto conv. A text-only message that replaced
     * an MMS draft gets id -1, so insertSms creates a new SMS row instead of reusing the MMS id.
     */
    private void sendSuscess(int type) {
        bodyTemp = null;
        mComposing.type = type;
        mComposing.read = 1;
        conv.body = mComposing.body;
        conv.type = type;
        conv.setDate(System.currentTimeMillis());
        if (!mComposing.isMms) {
            if (draftTemMms) {
                mComposing.id = -1;
            }
        }
        insertSms();
    }

    /**
     * Tells the host's keyBoardShow callback whenever a panel or the keyboard comes up (true) or
     * everything collapses (false).
     */
    private void setViewKEyBoardShow(boolean show) {
        if (null != keyBoardShowCallBack) {
            keyBoardShowCallBack.viewkeyBoard(show);
        }
    }

    private void showAskShowEmojiFrequent() {
        if (null != mComposable) {
            mComposable.onShowAskFrequentEmoji(this);
        }
    }

    /**
     * Focus comes first, because showSoftInput acts on a focused view.
     */
    void showSoftKeyboard() {
        mEditSms.requestFocus();
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(mEditSms, 0);
        setViewKEyBoardShow(true);
    }

    private void startCamera() {
        if (null != mComposable) {
            mComposable.onStartCamera(this);
        }
    }

    private void startPhotoPicker() {
        if (null != mComposable) {
            mComposable.onPickPhoto(this);
        }
    }

    private void startPickTextToSms() {
        if (null != mComposable) {
            mComposable.onPickTextPuzzle(this);
        }
    }

    /**
     * -1 means nothing shown, 0 the emoji panel, 1 the action grid and 2 the keyboard spacer.
     * onBackPress and onKeyDown treat any value of 0 or more as a panel to close.
     */
    int mode = -1;

    /**
     * From the emoji panel, the button switches to typing: keyboard up and spacer mode 2. From any
     * other mode it opens the emoji panel.
     */
    private void toogleMood() {
        if (mode == 0) {
            showSoftKeyboard();
            changeView(2);
        } else {
            changeView(0);
        }
        mEditSms.setOnClickListener(this);
    }

    private PersonalizedHelper mPerHelper;
    /**
     * Replaced by updateBackGroupMode with the conversation's background; the scheduler view takes
     * whatever value this holds when it is inflated.
     */
    private int colorBg = 0xFAFAFA;

    /**
     * The colour comes from PersonalizedHelper for this conversation, and rootComPose must already
     * be found, which onFinishInflate does.
     */
    private void updateBackGroupMode() {
        mPerHelper = new com.mivavan.smsplus.style.PersonalizedHelper();
        colorBg = mPerHelper.getBackgroundDetect(conv, context);
        rootComPose.setBackgroundColor(colorBg);
    }

    /**
     * Set by loadDraft and cleared nowhere else in this view; onDestroy and sendSuscess use it to
     * choose between the SMS and MMS tables.
     */
    public boolean draftTemMms = false;
    /**
     * Stays -1 until an attachment is deleted in a system-store group; onDestroy passes it to
     * deleteMMS.
     */
    long idMmsDraftOld = -1;

    /**
     * With an attachment, or with at most one recipient, the icon follows mComposing.isMms. A
     * text-only group message follows sendLikeSms, reloaded from CONFIG: SMS icon when set, MMS
     * icon otherwise. isRealMMs records the result and hides the counter; for example, three
     * recipients, no attachment and sendLikeSms false give the MMS icon and no counter on the next
     * edit.
     */
    void updateStyleSms() {
        if (!TextUtils.isEmpty(mComposing.attachmentCt) || conv.getListNumbers().size() <= 1) {
            if (mComposing.isMms) {
                isRealMMs = true;
                mTvSend1.setCompoundDrawablesWithIntrinsicBounds(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_mms_send)), null, null, null);
                mTvSend2.setCompoundDrawablesWithIntrinsicBounds(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_mms_send)), null, null, null);
                mImgSend.setImageDrawable(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_mms_send)));
            } else {
                mTvSend1.setCompoundDrawablesWithIntrinsicBounds(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_sms_send)), null, null, null);
                mTvSend2.setCompoundDrawablesWithIntrinsicBounds(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_sms_send)), null, null, null);
                mImgSend.setImageDrawable(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_sms_send)));
                isRealMMs = false;
            }
        } else {
            sendLikeSms = CONFIG.isSendSms(context);
            if (sendLikeSms) {
                mTvSend1.setCompoundDrawablesWithIntrinsicBounds(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_sms_send)), null, null, null);
                mTvSend2.setCompoundDrawablesWithIntrinsicBounds(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_sms_send)), null, null, null);
                mImgSend.setImageDrawable(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_sms_send)));
                isRealMMs = false;
            } else {
                mTvSend1.setCompoundDrawablesWithIntrinsicBounds(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_mms_send)), null, null, null);
                mTvSend2.setCompoundDrawablesWithIntrinsicBounds(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_mms_send)), null, null, null);
                mImgSend.setImageDrawable(BitmapUtil.getSafeDrawable(context, ThemeUtil.getResId(context, R.attr.ab_ic_mms_send)));
                isRealMMs = true;
            }
        }
    }

    /**
     * Sends the conversation and group broadcasts for conv.threadId; sendMms also calls it from
     * its worker thread.
     */
    void updateUI() {
        SmsApp.sendBroadcastConv(context, conv.threadId);
        SmsApp.sendBroadcastUpdate(context, group, conv.threadId);
    }

    private void updateViewMutimedia(Conv conv2) {
        if (null != mAdapter) {
            mAdapter.setUpdateConv(conv2);
        }
    }

    /**
     * New text goes on its own line after any existing text, and the cursor moves to the end: "Hi"
     * followed by "Bob" gives "Hi\nBob".
     */
    public void appendComposingText(String text) {
        Editable edit = mEditSms.getText();
        if (TextUtils.isEmpty(edit.toString())) {
            mEditSms.setText(text);
        } else {
            edit.append("\n").append(text);
            mEditSms.setText(edit);
        }
        mEditSms.setSelection(mEditSms.getText().length());
    }


    /**
     * Removes every grid spinner; with doAnimtion true it also collapses all panels.
     */
    public void clearLoading(boolean doAnimtion) {
        if (null != mAdapter) {
            mAdapter.clearLoading();
        }
        if (doAnimtion) {
            goneAllMode();
        }
    }

    /**
     * When a BACK or MENU key is released, the default dispatch is never reached: the method
     * returns listerBack, which is true only when myBackPress has handled the press. Key-down
     * events and all other keys go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        Log.e("dispatchKeyEvent", "getBack");
        if (action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (isListerBack()) {
                    onBackKeyPressed();
                }
                return isListerBack();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                if (isListerBack()) {
                    onBackKeyPressed();
                }
                return isListerBack();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * All three send controls require the app to be the default SMS app; otherwise the
     * change-default screen opens and nothing is sent. lblSend2 passes type 1 and the others pass
     * 0, which reaches the CONFIG.SMSMMS send methods as their last argument.
     */
    public void doOnClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSend) {
            if (Util.isSmsDefault(context)) {
                sendMessage(0);
            } else {
                Util.startActivityChangeDefault(context);
            }
        } else if (id == R.id.lblSend1) {
            if (Util.isSmsDefault(context)) {
                sendMessage(0);
            } else {
                Util.startActivityChangeDefault(context);
            }
        } else if (id == R.id.lblSend2) {
            if (Util.isSmsDefault(context)) {
                sendMessage(1);
            } else {
                Util.startActivityChangeDefault(context);
            }
        } else if (id == R.id.btnEmoij) {
            toogleMood();
        } else if (id == R.id.composeEmojiButton) {
            if (mode != 2) {
                mMultimediaViews.setVisibility(View.VISIBLE);
                changeView(2);
            }
        } else if (id == R.id.smsHeaderCloseButton) {
            mMutimediaContainer.setVisibility(View.GONE);
            showSoftKeyboard();
        }
    }

    /**
     * A date of 0, as left by startPickTimeToScheduler or resetViewSend, proposes one hour from
     * now: at time T the result is T + 3,600,000 ms.
     */
    public long getTimeScheduler() {
        if (mComposing.getDate() == 0) {
            return System.currentTimeMillis() + 3600 * 1000;
        } else {
            return mComposing.getDate();
        }
    }

    /**
     * mode is reset to -1 before refreshMood, so the multimedia icon shows again.
     */
    public void goneAllMode() {
        mode = -1;
        refreshMood();
        hideSoftKeyBoard();
        mMultimediaViews.setVisibility(View.GONE);
        setViewKEyBoardShow(false);
    }

    /**
     * Read from CONFIG in init and resetViewSend, and by updateStyleSms; the dialog's answer
     * overrides it until the next reset.
     */
    boolean sendLikeSms = true;
    /**
     * Stays true until DialogChoiceSend has been answered once; resetViewSend turns it back on.
     */
    boolean  askChoiceTypeSend = true;

    /**
     * Dispatches on the action: for SEND, a type containing "text/" fills the text and one
     * containing "image/" attaches the stream, while any other type is ignored. SEND_MULTIPLE
     * attaches only the first file, VIEW reads sms_body, and ACTION_TEXT_SHARE fills the text and
     * can attach.
     */
    public void handleSharedExtra(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (Intent.ACTION_SEND.equals(action)) {
                    String sharedType = intent.getType();

                    if (sharedType.contains("text/")) {
                        handleSharedText(intent);
                    } else if (sharedType.contains("image/")) {
                        handleSharedFile(intent);
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    handleSendMultipleFiles(intent);
                } else if (Intent.ACTION_VIEW.equals(action)) {
                    handleViewText(intent);
                } else if ("ACTION_TEXT_SHARE".equals(action)) {
                    handleTextShare(intent);
                }
            }
        }
    }

    public void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditSms.getWindowToken(), 0);
    }

    /**
     * When true, releases of BACK and MENU are taken by dispatchKeyEvent and passed to
     * myBackPress.
     */
    private boolean listerBack = false;

    public boolean isListerBack() {
        return listerBack;
    }

    /**
     * true tells the caller to handle Back normally; false means Back was used to collapse an open
     * panel.
     */
    public boolean onBackPress() {
        boolean result = true;
        if (mode < 0) {
            result = true;
        } else {
            goneAllMode();
            result = false;
        }
        return result;
    }

    /**
     * Exceptions from every click path, sends included, are swallowed here, so a failing handler
     * leaves the screen as it was.
     */
    @Override
    public void onClick(View v) {
        try {
            doOnClick(v);
        } catch (Throwable e) {

        }
    }

    /**
     * Marks the conversation read and saves, updates or deletes the draft left in the composer.
     */
    public void onDestroy() {
        markIsRead();
        // saveDraft guards the whole block, so a second onDestroy call cannot save or delete
        // again; nothing in this view sets it back to false.
        if (!saveDraft) {
            saveDraft = true;
            checkChangeData();
            // In system-store groups, the MMS draft remembered when its attachment was deleted is
            // removed before the current state is saved.
            if (!group.isSaveToDb()) {
                mSms.deleteMMS(idMmsDraftOld);
            }
            // For an existing thread with changes, an empty composer deletes the stored draft, if
            // it has an id, and refreshes the conversation's preview from what remains; otherwise
            // the draft is saved with type 3.
            if (conv.threadId >= 0 && changeData) {
                if (TextUtils.isEmpty(mComposing.body) && TextUtils.isEmpty(mComposing.attachmentCt)) {
                    if (mComposing.id >= 0) {
                        if (!group.isSaveToDb()) {
                            // draftTemMms says which system table holds the draft id.
                            if (draftTemMms) {
                                mSms.deleteMMS(mComposing.id);
                            } else {
                                mSms.deleteSms(mComposing.id);
                            }
                            conv.loadMessLaster(group, context);
                        } else {
                            mDb.deleteSecretMess(mComposing.id);
                            // App-database threads rebuild their preview fields from the latest
                            // message and store them; conv.isMms is true only when both attachment
                            // data and type are present.
                            Mess mess = mDb.queryMessLate(conv.threadId);
                            if (mess != null) {
                                conv.body = mess.body;
                                conv.type = mess.type;
                                conv.attachmentCt = mess.attachmentCt;
                                conv.attachmentId = mess.attachmentId;
                                conv.setDate(mess.getDate());
                                conv.isMms = !TextUtils.isEmpty(mess.attachmentData) && !TextUtils.isEmpty(mess.attachmentCt);
                                conv.attachmentData = mess.attachmentData;
                                mDb.updateSecretThread(conv);
                            }
                        }
                    }
                } else {
                    // The cached Conv for this thread is evicted from CacheConv before the draft
                    // is written.
                    CacheConv.getInstance(context).remove(group.getKeyCache(conv.threadId));
                    if (!group.isSaveToDb()) {
                        mComposing.threadId = conv.threadId;
                        mComposing.groupdId = group.id;
                        // When the draft switched between SMS and MMS, the old row is deleted from
                        // its table and the ids are cleared, so insertOrUpdate creates a row in
                        // the right table. For example, an SMS draft with id 12 that now has an
                        // image goes through deleteSms(12), id -1, then insertOrUpdateMms.
                        if (mComposing.isMms != draftTemMms) {
                            if (mComposing.id >= 0) {
                                if (draftTemMms) {
                                    mSms.deleteMMS(mComposing.id);
                                } else {
                                    mSms.deleteSms(mComposing.id);
                                }
                                mComposing.id = -1;
                                mComposing.idMessOnDevice = -1;
                                conv.loadMessLaster(group, context);
                            }
                        }
                        mComposing.type = 3;
                        if (mComposing.isMms) {
                            mSms.insertOrUpdateMms(mComposing);
                        } else {
                            mSms.insertOrUpdateSms(mComposing);
                        }
                        conv.body = mComposing.body;
                        conv.type = mComposing.type;
                        conv.attachmentCt = mComposing.attachmentCt;
                        conv.attachmentId = mComposing.attachmentId;
                        conv.setDate(mComposing.getDate());
                        conv.isMms = !TextUtils.isEmpty(mComposing.attachmentData) && !TextUtils.isEmpty(mComposing.attachmentCt);
                        conv.attachmentData = mComposing.attachmentData;
                    } else {
                        mComposing.threadId = conv.threadId;
                        mComposing.groupdId = group.id;
                        // In the app database an existing message keeps its type; only a new one
                        // is given type 3.
                        if (mComposing.id < 0) {
                            mComposing.type = 3;
                        }
                        mDb.insertOrUpdateSecretMess(mComposing);
                        conv.body = mComposing.body;
                        conv.setDate(System.currentTimeMillis());
                        conv.read = true;
                        conv.type = mComposing.type;
                        conv.isMms = mComposing.isMms;
                        // These fields are assigned before updateSecretThread, so the stored
                        // thread keeps them.
                        conv.attachmentCt = mComposing.attachmentCt;
                        conv.attachmentId = mComposing.attachmentId;
                        conv.attachmentData = mComposing.attachmentData;
                        mDb.updateSecretThread(conv);
                    }
                }
            } else if (conv.threadId < 0 && !(TextUtils.isEmpty(mComposing.body) && TextUtils.isEmpty(mComposing.attachmentCt))) {
                // No thread exists yet, and the composer is not empty. System-store conversations
                // get a thread id from their numbers, unless showWrongWhenSendMessInSecrect
                // refuses the number, which returns before the broadcast. App-database
                // conversations get a thread through insertThread, whose id the message then uses.
                if (!group.isSaveToDb()) {
                    if (showWrongWhenSendMessInSecrect()) {
                        return;
                    } else {
                        long threadId = Utils.getOrCreateThreadId(context, Util.converArrayString(conv.getListNumbers()));
                        mComposing.threadId = threadId;
                        if (mComposing.isMms) {
                            mSms.insertOrUpdateMms(mComposing);
                        } else {
                            mSms.insertOrUpdateSms(mComposing);
                        }
                    }
                } else {
                    conv.body = mComposing.body;
                    conv.type = 3;
                    conv.attachmentCt = mComposing.attachmentCt;
                    conv.attachmentId = mComposing.attachmentId;
                    conv.setDate(mComposing.getDate());
                    conv.read = true;
                    conv.isMms = !TextUtils.isEmpty(mComposing.attachmentData) && !TextUtils.isEmpty(mComposing.attachmentCt);
                    conv.attachmentData = mComposing.attachmentData;
                    mComposing.threadId = mDb.insertThread(conv);
                    mDb.insertOrUpdateSecretMess(mComposing);
                }
            }
            try {
                // Contact info is loaded and the group broadcast sent only when something changed;
                // failures are logged.
                if (changeData) {
                    conv.loadContactInfo(context);
                    SmsApp.sendBroadcastUpdate(context, group, conv);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public boolean saveDraft = false;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (TextUtils.isEmpty(mComposing.body) && mComposing.id != -1 || TextUtils.isEmpty(mComposing.body)) {
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsView.backspace(mEditSms);
    }

    /**
     * Inserts the emoji, then counts uses through CONFIG until the frequent-emoji prompt has been
     * shown. A count at Integer.MAX_VALUE or MIN_VALUE stops the counting, so count + 1 cannot
     * overflow. Once at least five recent emojis exist, the setting allows it and the context is a
     * BaseActivity, isShowFrequent latches and the host is asked once for this view.
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsView.input(mEditSms, emojicon);
        if (!isShowFrequent) {
            int count = CONFIG.getFrequentRecentEmoji(context);
            if (count != Integer.MAX_VALUE && count != Integer.MIN_VALUE) {
                CONFIG.setFrequentRecentEmoji(context, count + 1);
                if (context instanceof BaseActivity) {
                    if (CONFIG.isShowFrequentRecentEmoji(context)) {
                        if (mRecentManager.size() >= 5) {
                            isShowFrequent = true;
                            showAskShowEmojiFrequent();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A host layout that leaves this view empty gets its standard content, stacked vertically.
        if (getChildCount() == 0) {
            setOrientation(VERTICAL);
            inflate(getContext(), R.layout.compose_view_content, this);
        }
        mRecentManager = EmojiconRecentsManager.getInstance(getContext());
        // Every send control gets both click and long-click listeners, but onLongClick acts only
        // for btnSend.
        mImgSend = (ImageButton) findViewById(R.id.btnSend);
        mImgSend.setOnClickListener(this);
        mImgSend.setOnLongClickListener(this);

        mTvSend1 = (TextView) findViewById(R.id.lblSend1);
        mTvSend1.setOnClickListener(this);
        mTvSend1.setOnLongClickListener(this);

        mTvSend2 = (TextView) findViewById(R.id.lblSend2);
        mTvSend2.setOnClickListener(this);
        mTvSend2.setOnLongClickListener(this);
        initSimView();
        mEmojiActionView = (ImageView) findViewById(R.id.btnEmoij);
        mEmojiActionView.setOnClickListener(this);
        rootComPose = findViewById(R.id.root_compose_view);
        mCharater_count = (TextView) findViewById(R.id.lblCharacterCount);
        mEditSms = (EmojiconEditText) findViewById(R.id.composeEditText);
        mEditSms.addTextChangedListener(watcher);
        mEditSms.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        int heightKeyBoard = CONFIG.getHeightKeyBoard(context);
        inflaterMediaView();
        // The panels' data, the stored keyboard height and the slide-in animation are set up on a
        // posted runnable rather than immediately. Because keyboardHeight starts at 0, any stored
        // value above 150 takes effect.
        post(new Runnable() {
            @Override
            public void run() {
                inflaterDataMediaView();
                changeKeyboardHeight(heightKeyBoard);
                mAnimationIn = AnimationUtils.loadAnimation(context, R.anim.compose_panel_in);
                showFrequentEmoji();
            }
        });
        // The edit field uses the typeface cached by FontFactory.
        mEditSms.setTypeface(FontFactory.getInstance().getCacheTypeFace());
    }

    /**
     * While a panel is open, any key press collapses it and is reported as unhandled (false);
     * otherwise the default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("onKeyDown", "onKeyDown");
        boolean result = true;
        if (mode < 0) {
            result = super.onKeyDown(keyCode, event);
        } else {
            result = false;
            goneAllMode();
        }
        return result;
    }

    /**
     * A long press on the send button switches group messages between SMS and MMS sending.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean isLongClick = false;
        int id = v.getId();
        if (id == R.id.btnSend) {
            // Only text-only group messages toggle. When sendLikeSms is false it stores 1 with a
            // toast, otherwise it stores 2; updateStyleSms then reloads sendLikeSms from CONFIG
            // and redraws the icons. Returning false in every other case leaves the long press
            // unconsumed.
            if (TextUtils.isEmpty(mComposing.attachmentCt)) {
                if (conv.getListNumbers().size() > 1) {
                    if (!sendLikeSms) {
                        CONFIG.setSendLikeSms(context, 1);
                        Toast.makeText(context, R.string.send_sms_background, Toast.LENGTH_SHORT).show();
                        updateStyleSms();
                    } else {
                        CONFIG.setSendLikeSms(context, 2);
                        updateStyleSms();
                    }
                    isLongClick = true;
                }
            }
        }
        return isLongClick;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The message is marked as an MMS before updateStyleSms runs, so the icon and isRealMMs
     * reflect it; the counter's visibility then follows isRealMMs.
     */
    public void setAttachmentBitmap(Bitmap bitmap) {
        mComposing.isMms = true;
        updateStyleSms();
        mComposing.attachmentBitmap = bitmap;
        updateAttachmentView();
        mCharater_count.setVisibility(isRealMMs ? GONE : VISIBLE);
    }

    /**
     * A previously saved file is deleted first, for app-database groups only. attachmentId is
     * reset to -1 because the data now comes from the given path or uri.
     */
    public void setAttachmentData(String data, String mType) {
        deleteFile(mComposing.attachmentData);
        mComposing.attachmentData = data;
        mComposing.attachmentCt = mType;
        mComposing.attachmentId = -1;
    }

    public void setAttachmentThumb(Bitmap thumb) {
        mComposing.attachmentThumb = thumb;
        updateAttachmentView();
    }

    /**
     * Shows the bitmap in the attachment view's photo without changing mComposing.
     */
    public void setBitmap(Bitmap b) {
        initAttachmentView();
        mAttachmentView.mPhotoView.setImageBitmap(b);
    }

    public void setCallBackKeyBoardShow(ConvActivity.keyBoardShow keyBoardShow) {
        keyBoardShowCallBack = keyBoardShow;
    }

    private Composable mComposable;

    /**
     * The emoji and attachment toggle is hidden when there is no host, since every picker action
     * delegates to it.
     */
    public void setComposable(Composable composable) {
        mComposable = composable;
        mEmojiActionView.setVisibility(null == mComposable ? GONE : VISIBLE);
    }

    /**
     * Requires a non-null conv with at least one number, because get(0) runs first. It loads the
     * draft for existing threads, prepares MMS settings for group conversations, applies the
     * background, and posts contact loading, which prefers the cached Conv for the same thread
     * when one exists.
     */
    public void setConversation(Group mGroup, Conv mConv) {
        group = mGroup;
        conv = mConv;
        mComposing.number = conv.getListNumbers().get(0).getNumber();
        updateViewMutimedia(conv);
        if (conv != null && conv.threadId >= 0) {
            loadDraft();
        }
        if (conv.getListNumbers().size() > 1 && settings == null) {
            initMmsSettings();
        }
        updateBackGroupMode();
        final Conv t = conv;
        post(new Runnable() {
            @Override
            public void run() {
                if (t.getIsContactBook()) {
                    Conv tmp = CacheConv.getInstance(context).get(group.getKeyCache(t.threadId));
                    if (tmp != null) {
                        tmp.loadContactInfo(context);
                    } else {
                        t.loadContactInfo(context);
                    }
                }
            }
        });
    }

    /**
     * A height above 150 is taken as a keyboard: it is stored, and the view switches to spacer
     * mode 2, or just keeps the panel area visible if already in mode 2. A smaller height
     * collapses the panels only in mode 2, leaving the emoji or grid panel open. For example, 900
     * arriving in mode 0 replaces the emoji panel with the spacer.
     */
    public void setGlobalLayoutHeight(int height) {
        if (null != mMultimediaViews) {
            if (height > 150) {
                changeKeyboardHeight(height);
                if (mode >= 0 && mode == 2) {
                    mMultimediaViews.setVisibility(VISIBLE);
                } else {
                    changeView(2);
                }
                setViewKEyBoardShow(true);
            } else {
                if (mode == 2) {
                    goneAllMode();
                }
            }
        }
    }

    public void setListerBack(boolean status) {
        listerBack = status;
    }

    public void setOnBackPress(ConvWrapper.MyBackPress onBackPress) {
        myBackPress = onBackPress;
    }

    public void setOnCallBarFrament(CallBackCompose callBackCompose) {
        this.callBackCompose = callBackCompose;
    }

    /**
     * When set, resetViewSend calls callBackCompose.finishFuture after each send.
     */
    public void setScheduler(boolean ischeduler) {
        mScheduler = ischeduler;
    }

    /**
     * Posted to the edit field, so focus and the keyboard request run after the work already
     * queued for it.
     */
    public void setShowKeyBoard() {
        mEditSms.post(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard();
            }
        });
    }

    public void setText(String text) {
        if (mEditSms != null) {
            mEditSms.setText(text);
        }
    }

    /**
     * A past time is rejected with a toast and leaves the date unchanged.
     */
    public void setTimeScheduler(long time) {
        if (time < System.currentTimeMillis()) {
            Toast.makeText(context, R.string.invalid_time, Toast.LENGTH_SHORT).show();
        } else {
            mComposing.setDate(time);
            updateTimeSchedulerView();
        }
    }

    private boolean isShowFrequent = false;

    /**
     * With at least five recent emojis, the row shows exactly the first five, each given weight 1
     * so they share the width equally; tapping one works like picking it from the panel. With
     * fewer than five the row is hidden, and when the setting is off the row is left untouched.
     */
    public void showFrequentEmoji() {
        if (CONFIG.isShowFrequentRecentEmoji(context)) {
            mLayoutFrequentEmoji = (LinearLayout) findViewById(R.id.llt_emoji_recent);
            if (mRecentManager.size() >= 5) {
                mLayoutFrequentEmoji.setVisibility(View.VISIBLE);
                mLayoutFrequentEmoji.removeAllViews();
                for (int i = 0; i < 5; i++) {
                    EmojiconTextView textView = (EmojiconTextView) inflate(context, R.layout.emojicon_item, null);
                    final Emojicon info = (Emojicon) mRecentManager.get(i);
                    textView.setText(info.getEmoji());
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onEmojiconClicked(info);
                        }
                    });
                    mLayoutFrequentEmoji.addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
                }
            } else {
                mLayoutFrequentEmoji.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Only single-number system-store conversations are checked, through
     * DbHelper.checkNumber(number, 2). Groups, app-database conversations, and a missing group or
     * conv all return false.
     */
    public boolean showWrongWhenSendMessInSecrect() {
        boolean result = false;
        if (group != null && conv != null) {
            if (mDb == null) {
                mDb = DbHelper.getInstance(getContext());
            }
            if (!group.isSaveToDb() && conv.getListNumbers().size() <= 1) {
                result = mDb.checkNumber(conv.getNumber(), 2);
            }
        }
        return result;
    }

    /**
     * A past date is cleared to 0 first, so getTimeScheduler proposes one hour ahead.
     */
    public void startPickTimeToScheduler() {
        if (null != mComposable) {
            if (mComposing.getDate() < System.currentTimeMillis()) {
                mComposing.setDate(0);
            }
            mComposable.onPickTimeSchecduler(this);
        }
    }

    /**
     * Opens the action grid, or closes it when it is already open, through the toggle in
     * changeView.
     */
    public void toggleAttachment() {
        changeView(1);
        mEditSms.setOnClickListener(this);
    }

    /**
     * Also refreshes the send icon; the attachment view is shown only while mComposing.isMms is
     * true.
     */
    protected void updateAttachmentView() {
        initAttachmentView();
        updateStyleSms();
        if (mComposing.isMms) {
            mAttachmentView.setVisibility(VISIBLE);
            mAttachmentView.updateComposing();
        } else {
            mAttachmentView.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only for future dates; a date of 0 or in the past hides the view.
     */
    protected void updateTimeSchedulerView() {
        initTimeSchedulerView();
        if (mComposing.getDate() > System.currentTimeMillis()) {
            timeSchedulerView.setTime(mComposing.getDate());
            timeSchedulerView.setVisibility(VISIBLE);
        } else {
            timeSchedulerView.setVisibility(View.GONE);
        }
    }

    /**
     * The counter reads remaining/parts. Empty text clears it; otherwise it stays visible unless
     * isRealMMs is set.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            String newText = editable.toString();

            if (TextUtils.isEmpty(newText)) {
                mCharater_count.setText(null);
                mCharater_count.setVisibility(VISIBLE);
            } else {
                mCharater_count.setVisibility(isRealMMs ? GONE : VISIBLE);
                // The first 160 characters count as one part, and past that each loop step
                // recomputes against 70 × (parts + 1). Traced: 161 characters give 70×3 − 161 =
                // 49, shown as "49/2"; 300 characters reach 70×5 − 300 = 50, shown as "50/4".
                int charaterRemain = 160 - newText.length();
                int mmsCount = 1;
                while (charaterRemain < 0) {
                    mmsCount++;
                    charaterRemain = (70 * (mmsCount + 1)) - newText.length();
                }
                mCharater_count.setText(charaterRemain + "/" + mmsCount);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps mComposing.body in step with every edit, including setText calls made by this
            // view.
            mComposing.body = s.toString();
        }
    };
    public boolean mScheduler;
    /**
     * Raised in sendMessage when the SMS or MMS question should be asked; the dialog's answer
     * clears it.
     */
    boolean checkCanSendSms = false;
    /**
     * Written only by updateStyleSms; it hides the character counter while the message will go as
     * an MMS.
     */
    boolean isRealMMs = false;

    /**
     * Host hook that resetViewSend calls after each send while mScheduler is set.
     */
    public interface CallBackCompose {
        void finishFuture();
    }

    /**
     * Grid adapter over the action ids. Each cell shows the action's icon tinted with the
     * conversation colour, or an animated spinner while its id is in mListLoadding, and every cell
     * takes height rowHigh.
     */
    static class ActionAdapter extends ArrayAdapter<Integer> {
        final ComposeView composeView;
        private Conv conv;
        private View.OnClickListener onClickListener;
        private LayoutInflater mInflater;
        private ArrayList<Integer> mListLoadding = new ArrayList<Integer>();
        private int rowHigh;

        public ActionAdapter(ComposeView composeView, Context context, List<Integer> list, Conv conv, int height) {
            super(context, 0, 0, list);
            this.composeView = composeView;
            this.mInflater = LayoutInflater.from(context);
            this.conv = conv;
            // Starts at the compose_action_row_height dimension; setHeightGrid can only raise it.
            this.rowHigh = context.getResources().getDimensionPixelOffset(R.dimen.compose_action_row_height);
            setHeightGrid(height);
        }

        /**
         * Ids 0 to 4 map to their own icons, 5 falls out of the switch to the text icon, and any
         * other id gets the generic icon.
         */
        private int getIcon(int action) {
            switch (action) {
                default:
                    return R.drawable.compose_ic_action;
                case 0:
                    return R.drawable.compose_ic_camera;
                case 1:
                    return R.drawable.compose_ic_photo;
                case 2:
                    return R.drawable.compose_ic_contact;
                case 3:
                    return R.drawable.compose_ic_location;
                case 4:
                    return R.drawable.compose_ic_scheduler;
                case 5:
            }
            return R.drawable.compose_ic_text;
        }

        /**
         * Duplicates are ignored, so each id appears at most once and one clearLoading removes it.
         */
        public void addLoadding(int action) {
            if (!this.mListLoadding.contains(action))
                this.mListLoadding.add(Integer.valueOf(action));
            notifyDataSetChanged();
        }

        public void clearLoading() {
            this.mListLoadding.clear();
            notifyDataSetChanged();
        }

        public View.OnClickListener getOnClickListener() {
            return this.onClickListener;
        }

        /**
         * The ViewHolder constructor stores itself as the row's tag, which is how recycled views
         * get it back. The icon is tagged with its action id so that a click listener can tell the
         * actions apart.
         */
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = this.mInflater.inflate(R.layout.compose_action_item, null, false);
                holder = new ViewHolder(this, view);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            int action = ((Integer) getItem(position)).intValue();
            if (this.mListLoadding.contains(Integer.valueOf(action))) {
                showLoading(holder.avatar);
            } else {
                holder.avatar.setImageDrawable(BitmapUtil.getSafeDrawable(this.composeView.context, getIcon(action)));
                holder.avatar.setColorFilter(this.conv.getResolvedColor());
            }
            holder.avatar.setTag(Integer.valueOf(action));
            if (getOnClickListener() != null)
                holder.avatar.setOnClickListener(getOnClickListener());
            // -1 is MATCH_PARENT for the width; the height rowHigh overrides the one in the item
            // layout.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, this.rowHigh);
            view.setLayoutParams(layoutParams);
            return view;
        }

        /**
         * Rows grow to half the panel height and never shrink: with rowHigh 120, a height of 800
         * makes it 400, after which a height of 600 (half 300) leaves it at 400.
         */
        public void setHeightGrid(int height) {
            if (height / 2 > this.rowHigh)
                this.rowHigh = (height / 2);
        }

        public void setUpdateConv(Conv conv) {
            this.conv = conv;
            notifyDataSetChanged();
        }

        /**
         * Loads the compose_loading animation on each call and starts it in the given icon.
         */
        public void showLoading(ImageView imageView) {
            AnimationDrawable animationDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.compose_loading);
            imageView.setImageDrawable(animationDrawable);
            imageView.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }

        public static class ViewHolder {
            final ActionAdapter adapter;
            public ImageView avatar;
            public View root;

            public ViewHolder(ActionAdapter adapter, View root) {
                this.adapter = adapter;
                this.avatar = ((ImageView) root.findViewById(R.id.action_icon));
                this.root = root;
                root.setTag(this);
            }
        }
    }

    /**
     * Decodes the shared image in the background, and for app-database groups also saves a copy
     * through BitmapUtil.saveBitmap. The path is published first, so setAttachmentData runs on the
     * main thread before onPostExecute sets the bitmap. Any error returns null and ends in the
     * load-error toast.
     */
    static class AttachSingleFileTask extends AsyncTask<Uri, Object, Bitmap> {
        final ComposeView composeView;

        AttachSingleFileTask(ComposeView composeView) {
            this.composeView = composeView;
        }

        protected Bitmap doInBackground(Uri... uris) {
            try {
                Uri uri = uris[0];
                Bitmap bitmap = Util.getMmsImage(this.composeView.context, -1L, uri.toString(), true);
                if (bitmap != null) {
                    String savedPath = "";
                    if (this.composeView.group.isSaveToDb())
                        savedPath = BitmapUtil.saveBitmap(bitmap);
                    publishProgress(new Object[]{uri, savedPath});
                }
                return bitmap;
            } catch (Throwable ignored) {
            }
            return null;
        }

        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                Toast.makeText(this.composeView.context, R.string.error_load_bitmap, 0).show();
            } else {
                this.composeView.setAttachmentBitmap(bitmap);
                this.composeView.setAttachmentThumb(bitmap);
                // Clears the spinners and collapses the panels once the attachment is in place.
                this.composeView.clearLoading(true);
            }
        }

        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            Uri uri = (Uri) values[0];
            String path = (String) values[1];
            // fall back to the picked uri when the image was not saved locally
            if (TextUtils.isEmpty(path))
                path = uri.toString();
            // Every image is recorded as "image/JPEG", whatever format it came in.
            this.composeView.setAttachmentData(path, "image/JPEG");
        }
    }
}
