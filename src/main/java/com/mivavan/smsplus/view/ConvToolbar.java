/*
 * Drives the toolbar shown above a single conversation. It holds the current Group, Conv and host
 * BaseActivity and maps each menu item to an action such as web search, viewing a contact,
 * calling, deleting the thread, adding a shortcut or toggling the send and attachment panels. init
 * installs the menu click handler and inflates the menu. setActivity and setConversation must then
 * supply the state those handlers read, with setActivity called first so the attachment item's
 * visibility sees the activity. Deletion goes either to an attached ConvView or to a confirmation
 * dialog that ends in onDeleteThread, and actions that leave the conversation call hideConv to
 * close an attached ConvWrapper.
 */
package com.mivavan.smsplus.view;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.chathead.ConvWrapper;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.font.FontToolbar;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.receiver.TaskService;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.DialogUtils;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.util.Util;

import java.util.ArrayList;
import java.util.Locale;

public class ConvToolbar extends FontToolbar {

    @SuppressWarnings("UnusedDeclaration")
    public ConvToolbar(Context context) {
        super(context);
        init(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ConvToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ConvToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    Group group;
    Conv conv;
    BaseActivity activity;

    /**
     * Returns true when the app may write system settings, which is always the case below Android
     * M. Otherwise it shows a dialog whose OK button opens the system screen for granting that
     * permission to this package, and it returns false at once. The caller then skips its action,
     * and the user must retry after granting.
     */
    final boolean isEnableWriteSettingsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.rc_dialog_permission_write_settings)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // If starting the settings intent throws, the exception is only logged
                            // and the dialog closes.
                            try {
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Logging.e("error starting permission intent", e);
                            }
                        }
                    })
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Deletes the current thread from the store its group uses. Groups kept in the app's database
     * remove the secret thread by conv.id, while others remove the system thread and then all its
     * SMS and MMS by threadId. Afterwards it broadcasts an update for conv.id and closes the
     * activity.
     */
    final void onDeleteThread() {

        if (group.isSaveToDb()) {
            DbHelper.getInstance(activity)
                    .deleteSecretThread(conv.id);
        } else {
            SmsHelper helper = SmsHelperFactory.get(activity);
            helper.deleteThread(conv.threadId);
            helper.deleteAllSmsMMs(conv.threadId);
        }

        if (activity != null) {
            SmsApp.sendBroadcastUpdate(activity, group, conv.id);
            activity.finish();
        }
    }

    final void showDialogConfirmDelete() {
        // The dialog uses the platform's yes and no strings as its button labels. It is shown only
        // while the activity exists and is not finishing.
        DialogFragment fragment = DialogUtils.getSupportFragmentDialog(
                activity.getString(R.string.deletethread_dialog_title),
                activity.getString(R.string.deletethread_dialog_message),
                activity.getString(android.R.string.yes),
                activity.getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes. Any Throwable is logged and shown
                        // to the user as a short message.
                        try {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                onDeleteThread();
                            }
                        } catch (Throwable e) {
                            Logging.e("error deleting thread", e);
                            Toast.makeText(getContext(), R.string.TXT_HAS_ERROR, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        if (activity != null && !activity.isFinishing()) {
            fragment.show(activity.getSupportFragmentManager(), null);
        }
    }

    /**
     * Offers a picker when the conversation has several numbers. Labels are built in the same
     * order as getListNumbers, preferring a non-empty name over the number, so the clicked index
     * maps straight back to the ConvItem whose number is dialled. For example, entries (name A,
     * 555) and (no name, 777) show as A and 777.
     */
    final void showDialogSelectCall(final Conv conv) {
        CharSequence[] items = new CharSequence[conv.getListNumbers().size()];
        ArrayList<ConvItem> items1 = conv.getListNumbers();

        for (int i = 0; i < items1.size(); i++) {
            ConvItem item = items1.get(i);
            if (!TextUtils.isEmpty(item.name)) {
                items[i] = item.name;
            } else {
                items[i] = item.getNumber();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_title_select_number);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                CONFIG.CALL.startCall(activity, conv.getListNumbers().get(item).getNumber());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public void hideConv() {
        if (convWrapper != null) {
            convWrapper.hide();
        }
    }

    protected void init(final Context context) {
        setOnMenuItemClickListener(new OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                if (i == android.R.id.home) {
                    if (activity != null) {
                        activity.onFinish();
                    }
                } else if (i == R.id.action_search) {
                        String displayLabel = conv.getDisplayLabel(context);
                        onWebSearch(displayLabel);
                } else if (i == R.id.action_contact) {
                        onViewContact(conv);
                } else if (i == R.id.action_view_contact) {
                        onViewContact(conv);
                } else if (i == R.id.action_delete_thead) {
                    // When a ConvView is attached it handles deletion itself; otherwise the
                    // toolbar asks for confirmation before onDeleteThread runs.
                    Log.e("delete", "item delete " + (convView == null));
                    if (convView != null) {
                        convView.deleteThread();
                    } else {
                        showDialogConfirmDelete();
                    }
                } else if (i == R.id.action_call) {
                    // A conversation with exactly one number is called directly, and several
                    // numbers go through the selection dialog. The conversation is hidden in both
                    // cases, before any choice in that dialog is made.
                    if (conv.getListNumbers().size() == 1) {
                        CONFIG.CALL.startCall(activity, conv.getNumber());
                    } else {
                        showDialogSelectCall(conv);
                    }
                    hideConv();
                } else if (i == R.id.action_add_shortcut) {
                    CONFIG.createShortCut(getContext().getApplicationContext(), conv, group);
                } else if (i == R.id.action_fake_sms) {
                    // Starts TaskService with a custom action carrying the conversation number and
                    // its body with a trailing #.
                    Intent intent = new Intent(context, TaskService.class);
                    intent.setAction("com.rootuninstaller.FAKE_INCOMING").putExtra("_number", conv.getNumber())
                            .putExtra("_text", conv.body + "#");
                    context.startService(intent);
                } else if (i == R.id.action_send_tab) {
                    if (activity != null && activity instanceof ConvActivity) {
                        ((ConvActivity) activity).toogleMenu();
                    }
                } else if (i == R.id.action_attachment) {
                    // The attachment panel opens only inside ConvActivity and only once
                    // write-settings permission is available; otherwise the permission dialog
                    // appears and nothing toggles.
                    if (activity != null && activity instanceof ConvActivity) {
                        if (isEnableWriteSettingsPermission()) {
                            ((ConvActivity) activity).toogleAttachment();
                        }
                    }
                }
                // Returns true for every item, including unknown ids, so each click counts as
                // consumed.
                return true;
            }
        });
        // The menu is inflated after the listener is set, so setConversation can later find the
        // items by id.
        inflateMenu(R.menu.mnu_conv);
        setSubtitleTextColor(getResources().getColor(R.color.primary_light));
    }

    /**
     * Opens or adds the contact for the conversation's number, anchored to this toolbar, then
     * hides the conversation. A null conv does nothing.
     */
    public void onViewContact(Conv conv) {
        if (conv != null) {
            Util.viewOrAddContactLikeBadge(getContext(), conv.getNumber(), this);
            hideConv();
        }
    }

    public void onWebSearch(String query) {
        try {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, query);
            // Adding these two distinct flag bits gives the same value as OR-ing them. A missing
            // search app only produces a toast, and hideConv runs either way.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.search_activity_not_found, Toast.LENGTH_LONG).show();
        }
        hideConv();
    }

    /**
     * Stores the host activity and, when it is non-null, sets the back arrow whose click calls
     * onFinish. A null activity leaves the previous navigation icon and listener in place.
     */
    public void setActivity(final BaseActivity activity) {
        this.activity = activity;
        if (activity != null) {
            setNavigationIcon(BitmapUtil.getSafeDrawable(activity, R.drawable.ic_arrow_back_white_24dp));
            setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onFinish();
                }
            });
        }
    }

    ConvView convView;

    public void setConvView(ConvView convView) {
        this.convView = convView;
    }

    public void setConvWrapper(ConvWrapper convWrapper) {
        this.convWrapper = convWrapper;
    }

    /**
     * Sets the title from the display label. The subtitle shows a formatted number only for a
     * contact-book conversation with exactly one number and is cleared otherwise. Search and
     * view-contact appear for non-contact single numbers, contact appears for contact single
     * numbers, shortcut only when conv.id is zero or more, and attachment only when an activity is
     * set.
     */
    public void setConversation(final Group group, final Conv conv) {
        this.group = group;
        this.conv = conv;
        setTitle(conv.getDisplayLabel(getContext()));
        if (conv.getIsContactBook() && conv.getListNumbers().size() == 1) {
            setSubtitle(PhoneNumberUtils.formatNumber(conv.getNumber(), Locale.getDefault().getCountry()));
        } else {
            setSubtitle("");
        }
        final Menu menu = getMenu();

        MenuItem actionSearch = menu.findItem(R.id.action_search);
        if (actionSearch != null) {
            actionSearch.setVisible(!conv.getIsContactBook() && conv.getListNumbers().size() == 1);
        }
        MenuItem actionContact = menu.findItem(R.id.action_contact);
        if (actionContact != null) {
            actionContact.setVisible(conv.getIsContactBook() && conv.getListNumbers().size() == 1);
        }

        MenuItem actionShortcut = menu.findItem(R.id.action_add_shortcut);
        if (actionShortcut != null) {
            actionShortcut.setVisible(conv.id >= 0);
        }
        MenuItem actionViewContact = menu.findItem(R.id.action_view_contact);
        if (actionViewContact != null) {
            actionViewContact
                    .setVisible(!conv.getIsContactBook() && conv.getListNumbers().size() == 1);
        }
        // The call item is shown only when the number is a global phone number. This check runs
        // later from the view's message queue rather than within this call.
        post(new Runnable() {
            @Override
            public void run() {
                MenuItem actionCall = menu.findItem(R.id.action_call);
                if (actionCall != null) {
                    actionCall.setVisible(PhoneNumberUtils.isGlobalPhoneNumber(conv.getNumber()));
                }
            }
        });
        MenuItem actionAttachment = menu.findItem(R.id.action_attachment);
        if (actionAttachment != null) {
            actionAttachment.setVisible(activity != null);
        }
        // The group with id 3 always hides the send and attachment items. When its conversation is
        // viewed by spam key, this block also sets shortcut, contact, view-contact, search and
        // call hidden. Every other group shows the send item only for a single number.
        if (group.id == 3L) {
            menu.findItem(R.id.action_send_tab).setVisible(false);
            menu.findItem(R.id.action_attachment).setVisible(false);
            if (conv.isViewBySpamKey()) {
                menu.findItem(R.id.action_add_shortcut).setVisible(false);
                menu.findItem(R.id.action_contact).setVisible(false);
                menu.findItem(R.id.action_view_contact).setVisible(false);
                menu.findItem(R.id.action_search).setVisible(false);
                menu.findItem(R.id.action_call).setVisible(false);
            }
        } else {
            menu.findItem(R.id.action_send_tab).setVisible(conv.getListNumbers().size() == 1);
        }
    }

    private ActionMode mActionMode;

    /**
     * Keeps the started action mode so stopActionMode can finish it later.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        mActionMode = super.startActionMode(callback);
        return mActionMode;
    }

    /**
     * Finishes and forgets the tracked action mode; with none active it does nothing.
     */
    public void stopActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }

    }

    private ConvWrapper convWrapper;

    /**
     * With a positive count, the back icon becomes a transparent text drawable in the theme's
     * primary token colour and the app font, so 4 unread gives "←(4)". Zero or a negative count
     * restores the theme's icv_back icon.
     */
    public void updateNavigationIcon(int inboxCount) {
        if (inboxCount > 0) {
            setNavigationIcon(TextDrawable.builder(getContext())
                    .beginConfig()
                    .textColor(ThemeUtil.getColor(activity, R.attr.item_token_contact_primary_label))
                    .fontSize(getResources().getDimensionPixelSize(R.dimen.text_larger))
                    .bold()
                    .useFont(FontFactory.getInstance().getCacheTypeFace())
                    .endConfig()
                    .buildRect("←(" + inboxCount + ")", Color.TRANSPARENT));

        } else {
            setNavigationIcon(ThemeUtil.getResId(activity, R.attr.icv_back));
        }

    }

}
