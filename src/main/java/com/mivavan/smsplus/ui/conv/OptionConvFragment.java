/*
 * Per-conversation settings screen for one phone number: blocking and unblocking, a bubble style
 * cycle, and notification master switch, sound, vibrate, LED and popup options. onCreateView reads
 * the arguments, loads the stored NumberOptions for the number or builds a default one, and then
 * runs the init methods, which bind widgets to that shared mOption record. Each edit changes
 * mOption and writes it through onSave; bubble and background edits also broadcast it with
 * updateFragmentConv. Blocking moves the thread's messages from the system store into the app
 * database on a background task, and unblocking copies them back; each task finishes the activity
 * when it is done.
 */
package com.mivavan.smsplus.ui.conv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.model.PersonalizedAttr;
import com.mivavan.smsplus.ui.BaseFragmentV4;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;
import com.mivavan.util.AsyncTaskCompat;
import com.klinker.android.send_message.Utils;

import java.util.ArrayList;

/**
 * Serves as the click listener for the popup, vibrate and LED rows and their checkboxes; onClick
 * tells them apart by view id.
 */
public class OptionConvFragment extends BaseFragmentV4 implements
        OnClickListener {
    /**
     * Color from the "_color" argument, used only as the color of a freshly built option record.
     */
    private int colorDefault;
    private View mRoot;
    private View mBlockView;

    /**
     * Set in onCreateView: true when no stored options existed for the number and a default record
     * had to be built.
     */
    protected boolean mNew;

    /**
     * The single options record that every control edits in place; onSave persists it and
     * updateFragmentConv broadcasts it.
     */
    NumberOptions mOption;
    /**
     * From the "_number" argument; used as the key for the option lookup, the CONFIG reads and the
     * block rows.
     */
    String number;
    private TextView mBlockLabelView;
    private TextView mSoundDetailText;
    /**
     * Group membership row for the number; its groupId compared with mMuteGroup.id decides whether
     * the block row blocks or unblocks.
     */
    GroupNumber mGroupNumber;
    protected DbHelper mDb;
    /**
     * Group of type 2, looked up in onCreateView; the number counts as blocked when its membership
     * row points to this group.
     */
    Group mMuteGroup ;
    private CheckBox mNotifVibrateCb;
    private CheckBox mCbLight;
    /**
     * Type of mGroup: 3 hides the block and popup rows, and 2 hides the whole notification
     * section.
     */
    private int mGroupType;
    Group mGroup;
    private TextView mChatheadDetail;
    private Switch mNotifMasterSwitch;
    private CheckBox mQuickReplyCb;
    private long convId;
    /**
     * Read from the "_option" argument; when true, the block row and the notification section are
     * hidden.
     */
    private boolean isGroupConv = false;
    Handler mHandler = new Handler();
    private ProgressDialog mProgressBar;
    private View mBubble ;
    /**
     * Preset list built by initBubble; mSelectedBubbles indexes into it.
     */
    ArrayList mBubbles ;
    int mSelectedBubbles ;
    Context context ;

    /**
     * The row is hidden for type-3 groups and group conversations but is still bound.
     * updateBlockUI reads mGroupNumber.groupId, so this relies on getNumber returning an object
     * for the number.
     */
    private void initBlock() {
        mBlockView = mRoot.findViewById(R.id.conv_menu_option_block);
        if(mGroupType == 3 || isGroupConv){
            mBlockView.setVisibility(View.GONE);
        }
        mBlockLabelView = (TextView) mRoot.findViewById(R.id.option_block_label);
        mGroupNumber = mDb.getNumber(number);
        updateBlockUI();
        mBlockView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Block and unblock run only while the app is the default SMS app, because both
                // paths delete from or insert into the system message store; otherwise the user is
                // sent to change the default.
                if (Util.isSmsDefault(context)) {
                    // An already blocked number is unblocked at once with no confirmation, while
                    // blocking first asks through BlockDialogFragment, whose OK button calls
                    // block().
                    if (mGroupNumber.groupId == mMuteGroup.id) {
                        unBlock();
                    } else {
                        new BlockDialogFragment(OptionConvFragment.this).show(
                                getBase().getFragmentManager(),
                                BlockDialogFragment.class.getSimpleName());
                    }
                    Util.setAnalyticConfigNotification(getActivity(), "setting conv", "block number");
                } else {
                    Util.startActivityChangeDefault(getActivity());
                }
            }
        });
    }

    /**
     * Builds six presets, alpha 255, 210 and 0 with text style 0 and then with style 1. The row is
     * set GONE right here, so its click handler can run only once the view is shown again.
     */
    private void initBubble(){
        mBubbles = new ArrayList<BubbleAttr>();
        mSelectedBubbles = 0;
        mBubbles.add(new BubbleAttr(this,255,0));
        mBubbles.add(new BubbleAttr(this,210,0));
        mBubbles.add(new BubbleAttr(this,0,0));
        mBubbles.add(new BubbleAttr(this,255,1));
        mBubbles.add(new BubbleAttr(this,210,1));
        mBubbles.add(new BubbleAttr(this,0,1));
        mBubble = mRoot.findViewById(R.id.conv_menu_option_bubble);
        mBubble.setVisibility(View.GONE);
        mBubble.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click moves one preset forward and wraps around: from index 5, (5 + 1) % 6
                // = 0 gives alpha 255 with style 0 again. The choice is copied into mOption,
                // broadcast and saved.
                mSelectedBubbles = (mSelectedBubbles + 1)%mBubbles.size();
                BubbleAttr bubbleAttr = (BubbleAttr) mBubbles.get(mSelectedBubbles);
                mOption.bubbleAlpha = bubbleAttr.alpha;
                mOption.bubbleTextColorStyle = bubbleAttr.textStyle;
                updateFragmentConv();
                onSave();
            }
        });
    }

    /**
     * The starting state comes from CONFIG, resolved from the group and the number. The checkbox
     * and its surrounding row both go to onClick, which treats them differently.
     */
    private void initLight() {
        mCbLight = (CheckBox) mRoot
                .findViewById(R.id.conv_menu_option_notif_enable_light_cb);
        mCbLight.setChecked(CONFIG.isLightOn(getActivity(), mGroup, number));
        mCbLight.setOnClickListener(this);
        mRoot.findViewById(R.id.conv_menu_option_notif_enable_light).setOnClickListener(this);
    }

    private void initVibrate() {
        mNotifVibrateCb = (CheckBox) mRoot
                .findViewById(R.id.conv_menu_option_notif_enable_vibrate_cb);
        mNotifVibrateCb.setChecked(CONFIG.isVibrateOn(getActivity(), mGroup, number));
        mNotifVibrateCb.setOnClickListener(this);
        mRoot.findViewById(R.id.conv_menu_option_notif_enable_vibrate).setOnClickListener(this);
    }

    /**
     * onCreateView reads these same keys back; note that the group-conversation flag travels under
     * "_option" and the group under "mGroup".
     */
    public static OptionConvFragment newInstance(String number, int color, Group group, boolean isGroupConv, long convId) {
        OptionConvFragment fragment = new OptionConvFragment();
        Bundle bundle = new Bundle();
        bundle.putString("_number", number);
        bundle.putInt("_color", color);
        bundle.putLong("_id", convId);
        bundle.putParcelable("mGroup", group);
        bundle.putBoolean("_option", isGroupConv);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The number is stamped onto the record before the write so that the row is keyed to this
     * conversation. Any failure is logged and swallowed, so the screen can show a change that was
     * never stored.
     */
    final void onSave() {
        try {
            Logging.e("onSave  %s,%s",number,mOption.color);
            mOption.number = number;
            mDb.insertOrUpdateNumberOptions(mOption);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void updateBlockUI() {
        if (mGroupNumber.groupId == mMuteGroup.id) {
            mBlockLabelView.setText(R.string.unblock);
        } else {
            mBlockLabelView.setText(R.string.conv_option_block);
        }
    }

    /**
     * Visibility follows mOption's master flag, so the caller must update the flag before calling
     * this.
     */
    final void updateNotifMaster() {
        View notifOpts = mRoot.findViewById(R.id.conv_menu_option_notif_panel);
        if (getNotifiable().isNotificationMaster()) {
            notifOpts.setVisibility(View.VISIBLE);
        } else {
            notifOpts.setVisibility(View.GONE);
        }
    }

    /**
     * Called during init and again after a ringtone pick has been saved, so the label can reflect
     * the new choice.
     */
    private void updateSoundDetail() {
        mSoundDetailText.setText(CONFIG.getSoundTitle(context,mGroup,number));
    }

    /**
     * The label follows mOption's popup flag, so it has to be refreshed after every change to that
     * flag.
     */
    private void updateStyleChatView() {
       mChatheadDetail.setText(getNotifiable().isNotificationPopup() ? R.string.popup_detail_remind_chat_head
               : R.string.popup_detail_remind_notifications);

    }

    /**
     * Inserts a membership row in the mute group and then starts the background move.
     * updateBlockUI runs at once, while the task is still working; the task closes the activity
     * when it ends.
     */
    protected void block() {
        mGroupNumber = new GroupNumber.Builder().setGroupId(mMuteGroup.id)
                .setNumber(number).setName(number).build();
        mDb.insertNumber(mGroupNumber);
        setDataTolock(mGroupNumber);
        updateBlockUI();
    }

    /**
     * It cannot be cancelled, so the user cannot act while messages are being moved. The message
     * text is fixed in code.
     */
    protected void createProgreeBar(boolean isLock) {
        mProgressBar = new ProgressDialog(context);
        mProgressBar.setMessage((isLock) ? "Blocking..." : "Unblocking...");
        mProgressBar.setCancelable(false);
        mProgressBar.show();
    }

    /**
     * The guard covers a dialog that was never created or is already closed.
     */
    protected void dismissProgreeBar() {
        if(mProgressBar!= null && mProgressBar.isShowing()){
            mProgressBar.dismiss();
        }
    }

    /**
     * Returns the live mOption itself, so callers change the record that onSave later writes.
     */
    public NumberOptions getNotifiable() {
        return mOption;
    }

    /**
     * The switch and the panel start from CONFIG's resolved setting, not from mOption. A toggle
     * writes mOption, then updates the panel from it, then saves.
     */
    protected void initNotificationMaster() {
        mNotifMasterSwitch = (Switch) mRoot.findViewById(R.id.conv_menu_option_notif_enable);
        boolean isNotificationOn = CONFIG.isNotificationOn(context,mGroup,number);
        mNotifMasterSwitch.setChecked(isNotificationOn);
        View notifPanel = mRoot.findViewById(R.id.conv_menu_option_notif_panel);
        notifPanel.setVisibility(isNotificationOn ? View.VISIBLE : View.GONE);

        mNotifMasterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getNotifiable().setNotificationMaster(b);
                updateNotifMaster();
                onSave();
            }
        });
    }

    /**
     * For type-3 groups the row is hidden but still bound to the listener.
     */
    protected void initPopup() {
        View view = mRoot.findViewById(R.id.conv_menu_option_notif_style);
        if(mGroupType == 3){
            view.setVisibility(View.GONE);
        }
        mQuickReplyCb = (CheckBox) mRoot.findViewById(R.id.conv_menu_option_notif_style_cb);
        mChatheadDetail = (TextView) mRoot.findViewById(R.id.conv_menu_option_notif_style_detail);
        updateStyleChatView();
        mQuickReplyCb.setChecked(CONFIG.isQuickReplyOn(getActivity(), mGroup, number));
        mQuickReplyCb.setOnClickListener(this);
        view.setOnClickListener(this);
    }

    /**
     * The picker is started with request code 8, which onActivityResult handles.
     */
    protected void initSound() {
        mSoundDetailText = (TextView) mRoot.findViewById(R.id.conv_menu_option_notif_sound_detail);
        updateSoundDetail();
        mRoot.findViewById(R.id.conv_menu_option_notif_sound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.choose_custom_sound));
                String uri = CONFIG.getSoundUri(context, mGroup, number);
                // A null, empty or "NONE" saved value passes no existing URI, so the picker opens
                // with nothing preselected.
                Uri savedRingtoneUri = ((uri == null) || (TextUtils.isEmpty(uri) || uri.equals(
                        "NONE")) ? null : Uri.parse(uri));
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, savedRingtoneUri);
                startActivityForResult(ringtoneIntent, 8);
                Util.setAnalyticConfigNotification(getActivity(), "setting conv", "sound");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 6 brings back a NumberOptions under "_option"; only its background fields are
        // copied into mOption, which is then broadcast and saved.
        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                NumberOptions option = data.getParcelableExtra("_option");
                mOption.backgroundType = option.backgroundType;
                mOption.backgroundUrl = option.backgroundUrl;
                mOption.paletteColor = option.paletteColor;
                updateFragmentConv();
                Util.setAnalyticConfigNotification(getActivity(), "setting conv", "select background " + mOption.backgroundType);
                onSave();
            }
        } else if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK) {
                Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                PersonalizedAttr option = getNotifiable();

                // The picker returns a null URI when silence is chosen; that is stored as "NONE",
                // which initSound reads as no preselection.
                if (ringtoneUri != null) {
                    String sound = ringtoneUri.toString();
                    option.soundUri = sound;
                } else {
                    option.soundUri = "NONE";
                }
                // The record is saved before the label is refreshed, so the label is updated after
                // the new sound is stored.
                onSave();
                updateSoundDetail();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A click on a checkbox arrives after Android has already toggled it, so isChecked gives the
     * new value. A click on a row leaves the checkbox as it was, so the code reads the old value
     * and flips both the model and the checkbox.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.conv_menu_option_notif_style_cb:

                boolean newValue = mQuickReplyCb.isChecked();
                // Turning popups on needs the popup permission; without it the checkbox is
                // unchecked again and mOption stays as it was.
                if (newValue && !Util.checkShowPopupPermission(context)) {
                    Toast.makeText(context,R.string.warning_show_popups,Toast.LENGTH_LONG).show();
                    mQuickReplyCb.setChecked(false);
                } else {
                    getNotifiable().setNotificationPopup(newValue);
                    updateStyleChatView();
                    onSave();
                }
                break;
            case R.id.conv_menu_option_notif_style: {

                    boolean oldValue = mQuickReplyCb.isChecked();
                // Only turning popups on is checked, since turning them off needs no permission.
                // The analytics event is logged even when the change is refused.
                if (!oldValue && !Util.checkShowPopupPermission(context)) {
                    Toast.makeText(context,R.string.warning_show_popups,Toast.LENGTH_LONG).show();
                } else {
                    getNotifiable().setNotificationPopup(!oldValue);
                    mQuickReplyCb.setChecked(!oldValue);
                    updateStyleChatView();
                    onSave();
                }
                Util.setAnalyticConfigNotification(getActivity(), "setting conv", !oldValue ? "quick_reply on" : "quick_reply off");
                break;
            }

            case R.id.conv_menu_option_notif_enable_vibrate: {
                boolean oldValue = mNotifVibrateCb.isChecked();
                getNotifiable().setNotificationVibrate(!oldValue);
                mNotifVibrateCb.setChecked(!oldValue);
                Util.setAnalyticConfigNotification(getActivity(), "setting conv", !oldValue ? "vibrate on" : "vibrate off");
                onSave();
                break;
            }
            case R.id.conv_menu_option_notif_enable_light: {
                boolean oldValue = mCbLight.isChecked();
                getNotifiable().setLight(!oldValue);
                mCbLight.setChecked(!oldValue);
                Util.setAnalyticConfigNotification(getActivity(), "setting conv", !oldValue ? "LED on" : "LED off");
                onSave();
                break;
            }
            // The checkbox has already toggled, so its current state is the new value and is
            // stored as read.
            case R.id.conv_menu_option_notif_enable_vibrate_cb:
                boolean oldValue = mNotifVibrateCb.isChecked();
                getNotifiable().setNotificationVibrate(oldValue);
                Util.setAnalyticConfigNotification(getActivity(), "setting conv", oldValue ? "vibrate on" : "vibrate off");
                onSave();

                break;

            case R.id.conv_menu_option_notif_enable_light_cb:
                boolean oldValue_light = mCbLight.isChecked();
                getNotifiable().setLight(oldValue_light);
                Util.setAnalyticConfigNotification(getActivity(), "setting conv", oldValue_light ? "LED on" : "LED off");
                onSave();
                break;



        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_option_conv, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The order matters: number, mOption, mGroup, mGroupType, mMuteGroup and isGroupConv must all
     * be set before the init methods, because they read these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        context = getBase();
        mDb = DbHelper.getInstance(context);
        number = getArguments().getString("_number");

        // An empty number asks the activity to finish, but this method keeps running and builds a
        // default record below.
        if (!TextUtils.isEmpty(number)) {
            mOption = mDb.getNumberOptions(number);
        } else {
            getActivity().finish();
        }
        mGroup = getArguments().getParcelable("mGroup");
        mGroupType = mGroup.type;
        colorDefault = getArguments().getInt("_color");
        convId = getArguments().getLong("_id");
        mMuteGroup = mDb.getGroupByType(2);
        isGroupConv = getArguments().getBoolean("_option");
        // With no stored record, a default is built from the group's flags, with the passed color
        // and an empty sound URI.
        if (mOption == null) {
            mOption = new NumberOptions.Builder().setFlags(0)
                    .setNumber(number).setFlags(mGroup.flags).build();

            mOption.color = colorDefault;
            mOption.soundUri = "";
            mNew = true;
        } else {
            mNew = false;
        }
        mRoot = inflater.inflate(R.layout.menu_conv_setting, container, false);
        initBlock();
        initBubble();
        // For type-2 groups and group conversations the notification init methods are skipped, so
        // the notification widget fields stay null.
        if(mGroupType == 2 || isGroupConv){
            mRoot.findViewById(R.id.conv_menu_option_notif_view).setVisibility(View.GONE);
        }else{
            initPopup();
            initSound();
            initVibrate();
            initNotificationMaster();
            initLight();
        }


        // The font is applied after all init methods, so it reaches every view in the inflated
        // tree.
        FontFactory.getInstance().applyFont(context, mRoot);
        getBase().setTitle(R.string.title_menu_option);

        return mRoot;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every edit has already been saved, so Done only closes the screen.
        if (item.getItemId() == R.id.menu_setting_conv_done) {
            getBase().onFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On a background task, finds the number's thread in the mute group and copies each of its
     * secret messages into the system store under the number's thread, which is created if needed.
     * The secret thread is deleted only when no MMS copy failed, so messages that failed stay in
     * the app database.
     */
    protected void setDataToUnlock(final GroupNumber groupNumber) {
        new AsyncTaskCompat<Void, Void, Conv>() {

            @Override
            protected Conv doInBackground(Void... params) {

                Conv conv = mDb.getThread(groupNumber.getNumber(),mMuteGroup.id);
                SmsHelper smsHelper = SmsHelperFactory.get(context);
                if(conv!= null){
                    SmsApp.clearInfoMap(groupNumber.getNumber());
                    ArrayList<Mess> mList = mDb.getSecretMess(conv.id);
                    long newThreadId = Utils.getOrCreateThreadId(context, groupNumber.getNumber());
                    boolean copyFailed = false;
                    for (Mess m : mList) {
                        // Both ids are reset to -1 so that each message is inserted as a new row
                        // and does not update an old one.
                        m.id = -1L;
                        m.idMessOnDevice = -1L;
                        Logging.e("insert to default sms %s %s %s",m.isMms,m.id,m.attachmentData);
                        m.threadId = newThreadId;
                        if(!m.isMms){
                            smsHelper.insertOrUpdateSms(m);
                        }else{
                            Logging.e("insert to default mms %s %s %s",m.isMms,m.id,m.attachmentData);
                            try {
                                m.threadId = newThreadId;
                                smsHelper.insertOrUpdateMms(m);
                                // The attachment file is deleted only after its MMS was inserted;
                                // after a failure it is kept.
                                BitmapUtil.deleteFile(m.attachmentData);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                copyFailed = true;
                            }
                        }
                    }
                    if (!copyFailed) {
                        mDb.deleteSecretThread(conv.id);
                    }
                    // The conv is switched to the system thread id, so that markAsReadWhenUnlock
                    // and the broadcasts in onPostExecute target that thread.
                    if(newThreadId >= 0){
                        conv.id = newThreadId;
                        conv.threadId = newThreadId;
                    }
                    smsHelper.markAsReadWhenUnlock(conv.threadId);
                }
                return conv;
            }

            protected void onPostExecute(Conv result) {
                dismissProgreeBar();
                try {
                    // Group 1 and the mute group are each notified about the thread so that both
                    // lists can refresh; then a toast is shown and the activity closes.
                    SmsApp.sendBroadcastUpdate(context,new Group.Builder().setId(1L).build(),result.id);
                    SmsApp.sendBroadcastUpdate(context,mMuteGroup,result.id);
                    Toast.makeText(context,getString(R.string.unblocked_number,groupNumber.getDisplayLabel(context)),Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            };

            @Override
            protected void onPreExecute() {
                createProgreeBar(false);
            }


        }.executeParalel();
    }

    /**
     * On a background task, finds the number's system thread. When one is found, its messages are
     * read first and then the thread and all its SMS/MMS are deleted from the system store, so the
     * order matters. When none is found, a placeholder conv holding a single item is built
     * instead.
     */
    protected void setDataTolock(final GroupNumber groupNumber) {
        new AsyncTaskCompat<Void, Void, Conv>() {
            @Override
            protected Conv doInBackground(Void... params) {
                Logging.e("number %s",groupNumber.getNumber());
                final SmsHelper smsHelper = SmsHelperFactory.get(context);
                Conv conv = smsHelper.queryThreadByNumber(groupNumber.getNumber());
                Logging.e("conv null %s",(conv == null));
                ArrayList<Mess> mList = null;
                if (conv == null) {
                    conv = new Conv();
                    ConvItem convItem = new ConvItem(groupNumber.getNumber());
                    conv.addItem(convItem);
                    conv.body = groupNumber.name;
                } else {
                    mList = mDb.getListMess(smsHelper.queryConversation(conv.id), groupNumber.getNumber());
                    smsHelper.deleteThread(conv.id);
                    smsHelper.deleteAllSmsMMs(conv.id);
                }
                conv.loadContactInfo(context);
                // The thread is placed in group 3 of the app database.
                conv.groupId = 3L;
                // The thread and its messages are inserted only when there were messages, so a
                // number with no system thread gets no secret thread, only its membership row.
                if (mList != null && !mList.isEmpty()) {
                    mDb.insertThread(conv);
                    mDb.insertMutilSecretMess(mList, conv);
                }
                SmsApp.clearInfoMap(conv.getNumber());
                return conv;
            }

            protected void onPostExecute(Conv result) {
                dismissProgreeBar();
                try {
                    // Group 1 and group 3 are each notified so that both lists can refresh; then a
                    // toast is shown and the activity closes.
                    SmsApp.sendBroadcastUpdate(context,new Group.Builder().setId(1L).build(), result.id);
                    SmsApp.sendBroadcastUpdate(context,new Group.Builder().setId(3L).build(), result.id);
                    Toast.makeText(context, getString(R.string.blocked_number, groupNumber.getDisplayLabel(context)), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            };

            @Override
            protected void onPreExecute() {
                createProgreeBar(true);
            }

        }.executeParalel();
    }

    /**
     * Removes the membership row and sets groupId to -1 at once, so that updateBlockUI shows the
     * Block label, then starts the background restore.
     */
    protected void unBlock() {
        mDb.deleteGroupNumber(number);
        mGroupNumber.groupId = -1L;
        setDataToUnlock(mGroupNumber);
        updateBlockUI();
    }

    /**
     * The whole mOption record goes out under "_option" with ConvActivity.UPDATE_SETTING_CONV, so
     * a receiver can apply the new bubble or background settings.
     */
    public void updateFragmentConv(){
        Intent intent = new Intent(ConvActivity.UPDATE_SETTING_CONV);
            intent.putExtra("_option", mOption);
            getActivity().sendBroadcast(intent);
    }

    /**
     * Holds a direct reference to the option screen; the no-argument constructor leaves it null,
     * and onCreate handles that case.
     */
    public static class BlockDialogFragment extends DialogFragment {

        final OptionConvFragment fragment;

        public BlockDialogFragment() {
            this(null);
        }

        public BlockDialogFragment(OptionConvFragment convMenuSetting) {
            fragment = convMenuSetting;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A copy that the system recreates has lost the option screen it blocks for, so it
            // closes without acting.
            if (fragment == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The title adds the owning fragment's number after the block label.
            builder.setTitle(getString(R.string.conv_option_block) + " "  + fragment.number);
            builder.setMessage(R.string.block_reason)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK calls block() on the owning fragment, which inserts the row and
                            // starts the move.
                            fragment.block();
                        }

                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * One bubble preset; initBubble's click handler copies alpha into mOption.bubbleAlpha and
     * textStyle into mOption.bubbleTextColorStyle.
     */
    static class BubbleAttr {
        int alpha = 255 ;
        int textStyle = 0;
        final OptionConvFragment fragment;

        public BubbleAttr(OptionConvFragment fragment,int alpha,int textStyle) {
            this.fragment = fragment;
            this.alpha = alpha;
            this.textStyle = textStyle;
        }
    }

}
