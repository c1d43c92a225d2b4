/*
 * Reads and writes the app's settings through PrefUtils, and combines them with per-number and
 * per-group rows from DbHelper to decide the light, notification, vibration, popup, sound and
 * color for a sender. When a NumberOptions row exists for a number it overrides the group's
 * values, and group type 2 turns light, notification and vibration off outright. Other static
 * helpers move a conversation's messages out of the store behind SmsHelper into DbHelper's tables,
 * store scheduled messages, send SMS and place calls, and ask the user for a SIM through
 * showSimOptions on dual-SIM devices. Nested classes hold the backup, spam, screen-lock, call and
 * night-mode settings; the night-mode class includes a dialog that stores a custom start and end
 * minute. A single Font is cached in a static field, which getFont rebuilds after setFont clears
 * it.
 */
package com.mivavan.smsplus.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.backup.preferences.AuthMode;
import com.mivavan.smsplus.backup.preferences.Preferences;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.font.Font;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.style.ColorGenerator;
import com.mivavan.smsplus.style.ColorUtil;
import com.mivavan.smsplus.ui.conv.ActionActivity;
import com.mivavan.smsplus.view.DualTimePicker;
import com.mivavan.smsplus.view.TwilightCalculator;
import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.util.Settings;
import com.klinker.android.send_message.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Entry point for all configuration issues
 */
public class CONFIG {
    /**
     * The one cached Font shared by getFont, setFont and updateFontSize. Null means the next
     * getFont call must rebuild it from preferences.
     */
    private static Font font = null;

    public static void addContact(Context context, Conv conv) {
        // Only the conversation's number is passed, with null as the extra argument. Util decides
        // whether this shows an existing contact or the add screen.
        Util.viewOrAddContactLikeBadge(context, conv.getNumber(), null);
    }

    /**
     * Moves the conversation for numberSecret's number into group and returns null when any
     * argument is null. Otherwise it returns the found or newly built Conv with groupId set. For a
     * number with no existing thread, it builds a fresh Conv with one item and the GroupNumber's
     * name, and writes nothing to DbHelper because there are no messages to move.
     */
    public static Conv addNumberToSecret(Context context, Group group,
                                         GroupNumber numberSecret) {
        Conv result = null;
        if (numberSecret != null && group != null && context != null) {
            SmsHelper helper = SmsHelperFactory.get(context);
            DbHelper dbHelper = DbHelper.getInstance(context);
            // Looks the thread up by number in SmsHelper's store. Null means the number has no
            // conversation there yet.
            Conv checkConv = helper.queryThreadByNumber(numberSecret
                    .getNumber());
            ArrayList<Mess> smsMms = null;
            if (checkConv == null) {
                checkConv = new Conv();
                checkConv.addItem(new ConvItem(numberSecret.getNumber()));
                checkConv.name = numberSecret.name;
            } else {
                // Messages are collected before the thread is deleted on the next lines; in the
                // reverse order there would be nothing left to copy.
                smsMms = dbHelper.getListMess(
                        helper.queryConversation(checkConv.id),
                        numberSecret.getNumber());
                // Removes both the thread and its SMS/MMS rows from SmsHelper's store. From here
                // until the inserts below, the messages exist only in smsMms.
                helper.deleteThread(checkConv.id);
                helper.deleteAllSmsMMs(checkConv.id);
            }
            // Contact info is loaded in both branches, so the returned Conv carries it whether it
            // was found or newly built.
            checkConv.loadContactInfo(context);
            checkConv.groupId = group.id;
            // The thread and messages are written to DbHelper only when at least one message was
            // found. An existing thread with no messages is deleted and not recreated.
            if (smsMms != null && !smsMms.isEmpty()) {
                for (Mess item : smsMms) {
                    dbHelper.deleteFutureMess(item.id);
                }
                dbHelper.insertThread(checkConv);
                dbHelper.insertMutilSecretMess(smsMms, checkConv);
            }
            // Clears SmsApp's cached info for this number so that later lookups build it again.
            SmsApp.clearInfoMap(checkConv.getNumber());
            result = checkConv;
        }
        return result;
    }

    /**
     * Blocks a number by recording a GroupNumber under the fixed group id 3, then moves the
     * conversation's messages with the same collect, delete and reinsert order as
     * addNumberToSecret. A null argument makes it return without any change. Unlike
     * addNumberToSecret, it always inserts the GroupNumber and works on blockConv.id directly. It
     * also does not clear future messages or SmsApp's cached info.
     */
    public static void blockConv(final Context context,
                                 final Conv blockConv, final String block_number) {
        if (context == null || blockConv == null || block_number == null)
            return;
        SmsHelper helper = SmsHelperFactory.get(context);
        DbHelper dbHelper = DbHelper.getInstance(context);
        // The name comes from the display label before loadContactInfo runs below, so it reflects
        // whatever the Conv already holds.
        GroupNumber numberSecret = new GroupNumber.Builder().setGroupId(3L).setNumber(block_number).setName(blockConv.getDisplayLabel(context)).build();
        dbHelper.insertNumber(numberSecret);
        ArrayList<Mess> smsMms = dbHelper
                .getListMess(helper.queryConversation(blockConv.id),
                        block_number);
        helper.deleteThread(blockConv.id);
        helper.deleteAllSmsMMs(blockConv.id);
        blockConv.loadContactInfo(context);
        blockConv.groupId = 3L;
        // As in addNumberToSecret, a conversation without messages is removed from SmsHelper's
        // store and not recreated in DbHelper. The GroupNumber inserted above stays in place
        // either way.
        if (smsMms != null && !smsMms.isEmpty()) {
            dbHelper.insertThread(blockConv);
            dbHelper.insertMutilSecretMess(smsMms, blockConv);
        }
    }

    /**
     * Runs a two-step confirmation. OK on the first dialog opens a second dialog with a checkbox,
     * and only that second dialog reports to click. Cancel on the first dialog ends the flow
     * without any call to click.
     */
    public static void confirmToAddSecretNumber(final Context context, final FragmentManager manager,
                                                final DialogUtils.OnDialogButtonClick click) {
        DialogFragment delete_log = DialogUtils.getSupportFragmentDialog(context.getString(R.string.secret_title_confirm_first_message), context.getString(R.string.secret_message_confirm_first_photo_message), context.getString(android.R.string.ok), context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    DialogFragment delete_confirm_log = DialogUtils.getSupportFragmentDialogWithCheckbox(context.getString(R.string.secret_title_not_show_again), context.getString(R.string.secret_message_confirm_first_photo_message), context.getString(android.R.string.ok), context.getString(android.R.string.cancel), context.getString(R.string.secret_message_not_show_again_message), click);
                    delete_confirm_log.show(manager, null);
                }
            }
        });
        // show can throw, for example once the host has saved its state. The error is swallowed,
        // so the caller gets no dialog and no callback.
        try {
            delete_log.show(manager, null);
        } catch (Throwable ex) {
            // ignored
        }
    }

    /**
     * Asks the launcher to add a shortcut that reopens the conversation through ActionActivity,
     * with the group id and conversation id as extras. It uses the INSTALL_SHORTCUT broadcast, so
     * whether an icon appears depends on the launcher; the toast only confirms that the broadcast
     * was sent. Any exception, including one from scaling a null icon, ends the method silently
     * with no toast.
     */
    public static void createShortCut(Context context, Conv conv, Group group) {
        try {
            Intent shortcutIntent = new Intent(context,
                    ActionActivity.class);
            shortcutIntent.setAction("ACTION_START_SHORTCUT");
            shortcutIntent.putExtra("EXTRA_GROUP_ID", group.id);
            shortcutIntent.putExtra("conv", conv.id);
            // CLEAR_TASK together with NEW_TASK makes the shortcut start a fresh task rooted at
            // ActionActivity instead of stacking on an existing one.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, conv.getDisplayLabel(context));
            Bitmap icon = conv.getSquareIcon(context, group.type, false);
            // Scales the icon to the platform's launcher icon size. For example, a 192 px square
            // becomes 48 by 48 on a device whose app_icon_size is 48 px.
            int imgSize = context.getResources().getDimensionPixelSize(
                    android.R.dimen.app_icon_size);
            Bitmap resizeBitmap = Bitmap.createScaledBitmap(icon, imgSize, imgSize,
                    true);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, resizeBitmap);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(intent);
            Toast.makeText(context, R.string.pref_add_shortcut_success, Toast.LENGTH_SHORT).show();
        } catch (Throwable ex) {
            // ignored
        }
    }

    /**
     * Any non-zero stored color is used. Zero falls back to the group's generator, keyed by
     * number.
     */
    public static int getColorLightNumber(Context context, Group group, String number) {
        // Options are read from DbHelper on each call. toggleNotification writes the
        // conversation's resolved color into the options, which then takes priority here.
        DbHelper dbHelper = DbHelper.getInstance(context);
        NumberOptions numberOptions = dbHelper.getNumberOptions(number);
        return (numberOptions != null && numberOptions.color != 0) ? numberOptions.color : ColorGenerator.getListColor(group.type).getColor(number);
    }

    /**
     * Falls back from the stored name to the formatted number, and then to the localized unknown
     * label. Empty strings count as missing, just like null.
     */
    public static String getDisplayLabel(Context context, Mess mess) {
        if (!TextUtils.isEmpty(mess.name))
            return mess.name;
        if (!TextUtils.isEmpty(mess.number))
            return PhoneNumberUtils.formatNumber(mess.number);
        return context.getResources().getString(R.string.unknown);
    }

    public static boolean getExpandQuickReply(Context context) {
        // On API 16 and below, quick reply is always expanded and the preference is ignored.
        return Build.VERSION.SDK_INT <= 16 || PrefUtils.getBoolean(context, R.string.pref_quick_reply_expand_key, false);
    }

    /**
     * Builds the Font once from preferences under the class lock, then returns that same instance
     * on later calls. Callers share it and may change it, as updateFontSize does. The scale comes
     * from the message font size preference, not from anything setFont writes.
     */
    public static Font getFont(Context mContext) {
        synchronized (CONFIG.class) {
            if (font == null) {
                font = new Font();
                font.type = PrefUtils.getInt(mContext, "FONT_TYPE", 0);
                font.name = PrefUtils.getString(mContext, "FONT_NAME", "");
                font.cache = PrefUtils.getString(mContext, "FONT_URL", "");
                font.fontScale = getScaleText(mContext);
            }
            return font;
        }
    }

    /**
     * Returns the raw stored count, or -1 when it was never set. isShowFrequentRecentEmoji
     * compares the same key against 5.
     */
    public static int getFrequentRecentEmoji(Context context) {
        return PrefUtils.getInt(context, "KEY_SHOW_FREQUENT_EMOJI", -1);
    }

    /**
     * Falls back to the height_keyboard dimension until setHeightKeyBoard stores a measured value.
     */
    public static int getHeightKeyBoard(Context context) {
        return PrefUtils.getInt(context, "KEY_BOARD_HEIGHT", context.getResources().getDimensionPixelOffset(R.dimen.height_keyboard));
    }

    /**
     * Stored as a string. Returns "-2" until setKeyConversationWorking writes a value.
     */
    public static String getKeyConversationWorking(Context context) {
        return PrefUtils.getString(context, "KEY_CONVERSATION_WORKING", "-2");
    }

    /**
     * Returns 0 when the time was never recorded. setLastTimeOpenApp stores the wall-clock time of
     * its call.
     */
    public static long getLastTimeOpenApp(Context context) {
        return PrefUtils.getLong(context, "KEY_LAST_TIME_OPEN_APP", 0L);
    }

    public static long getLastVisibleSecretScreen(Context context) {
        return PrefUtils.getLong(context, "KEY_LAST_TIME_VISIBLE_SECRET_MESSAGE", 0L);
    }

    /**
     * This MMS setting and the two below return an empty string when unset, so callers treat empty
     * as absent.
     */
    public static String getMmsPort(Context context) {
        return PrefUtils.getString(context, R.string.pref_mms_port_key, "");
    }

    public static String getMmsProxy(Context context) {
        return PrefUtils.getString(context, R.string.pref_mms_proxy_key, "");
    }

    public static String getMmsc(Context context) {
        return PrefUtils.getString(context, R.string.pref_mmsc_key, "");
    }

    /**
     * Maps the stored string to 0, 1 or 2: "1" gives 1, "2" gives 2, and any other number, such as
     * "5" or "0", gives 0. The value is parsed with Integer.valueOf, which throws
     * NumberFormatException for a non-numeric string.
     */
    public static int getNotificationDataSettings(Context context) {
        int res = 0;
        String _value = PrefUtils.getString(context, R.string.pref_notification_content_key, "0");
        int value = Integer.valueOf(_value);
        switch (value) {
            case 1:
                res = 1;
                break;
            case 2:
                res = 2;
                break;
        }
        return res;
    }

    /**
     * Both coordinates default to 0 until setPositionTempX and setPositionTempY store a position.
     */
    public static float getPositionTempX(Context context) {
        return PrefUtils.getFloat(context, R.string.button_temp_X_key, 0f);
    }

    public static float getPositionTempY(Context context) {
        return PrefUtils.getFloat(context, R.string.button_temp_Y_key, 0f);
    }

    /**
     * The size preference is stored as a string and parsed as a float. For example, "1.15" yields
     * 1.15f and the default "1" yields 1.0f. getFont copies this value only when it builds the
     * cached Font, so updateFontSize has to run after the preference changes.
     */
    public static float getScaleText(Context context) {
        String str = PrefUtils.getString(context, R.string.message_font_size_key, "1");
        return Float.parseFloat(str);
    }

    /**
     * Stored as a string and parsed to int, defaulting to 0. getSimSlotInFutureTask reads its
     * value the same way.
     */
    public static int getSecretTimeout(Context context) {
        return Integer.valueOf(PrefUtils.getString(context, R.string.timeout_secret_screen_key, "0"));
    }

    public static boolean getShowQuickReplyView(Context context) {
        return PrefUtils.getBoolean(context, "SHOW_QUICK_REPLY_VIEW", true);
    }

    public static int getSimSlotInFutureTask(Context context) {
        return Integer.valueOf(PrefUtils.getString(context, R.string.future_task_sim_key, "0"));
    }

    /**
     * Resolves the same sound as getSoundUri, but returns a title for display. The number's own
     * sound comes first, then the group's stored URI read again from DbHelper by id. An empty
     * result becomes the "__" marker, which selects the default notification ringtone. "NONE"
     * returns the localized none label without touching RingtoneManager, and a ringtone that
     * cannot be loaded gives an empty string.
     */
    public static String getSoundTitle(Context context, Group group, String number) {
        String uri;
        DbHelper dbHelper = DbHelper.getInstance(context);
        NumberOptions numberOptions = dbHelper.getNumberOptions(number);
        if (numberOptions != null && !TextUtils.isEmpty(numberOptions.soundUri))
            uri = numberOptions.soundUri;
        else {
            // The group is read again by id, so the soundUri stored in the database is used even
            // if the passed Group object is out of date.
            Group myGroup = dbHelper.getGroup(group.id);
            uri = myGroup != null ? myGroup.soundUri : null;
        }
        if (TextUtils.isEmpty(uri))
            uri = "__";
        else if (uri.equals("NONE"))
            return context.getString(R.string.pref_sound_none);
        Ringtone ringtone = RingtoneManager.getRingtone(
                context,
                "__".equals(uri) ? RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(uri));
        return ringtone != null ? ringtone.getTitle(context) : "";
    }

    /**
     * Returns a URI string for playback. A number-specific sound wins, then the group's, and an
     * empty value or "__" becomes the default notification sound. "NONE" passes through unchanged
     * so callers can skip sound. If the device has no default ringtone, the empty value or "__" is
     * returned as it is. Any exception is reported through FabricHelper and turns the result into
     * "NONE".
     */
    public static String getSoundUri(Context context, Group group, String number) {
        String uri = null;
        try {
            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_NOTIFICATION);
            DbHelper dbHelper = DbHelper.getInstance(context);
            NumberOptions numberOptions = dbHelper.getNumberOptions(number);
            if (numberOptions != null && !TextUtils.isEmpty(numberOptions.soundUri))
                uri = numberOptions.soundUri;
            else {
                Group myGroup = dbHelper.getGroup(group.id);
                uri = myGroup != null ? myGroup.soundUri : null;
            }
            if (TextUtils.isEmpty(uri) || uri.equals("__")) {
                if (defaultUri != null)
                    uri = defaultUri.toString();
            } else if (uri.equals("NONE")) {
                uri = "NONE";
            }
        } catch (Throwable ex) {
            FabricHelper.report(null, "Config.getSoundUri()", ex);
            uri = "NONE";
        }
        return uri;
    }

    /**
     * Returns -1 when no snooze style is set; isHasSnooze treats that as no snooze.
     */
    public static int getStyleSnooze(Context context) {
        return PrefUtils.getInt(context, "KEY_STYLE_SNOOZE",

                -1);
    }

    /**
     * The time picked for style 4, in milliseconds, or 0 when never set.
     */
    private static long getTimePickDay(Context context) {
        return PrefUtils.getLong(context, "KEY_TIME_PICK_DATE", 0L);
    }

    /**
     * Converts a snooze style into the moment the snooze ends, counted from currTime in the
     * default time zone. Styles outside 0 to 4 return 0, and style 1 also returns 0 once 18:00 has
     * passed. isHasSnooze treats 0 as an ended snooze, because 0 is never later than the current
     * time.
     */
    public static long getTimeSnoozeWithStyle(Context context, int style,
                                              long currTime) {
        long result = 0;
        switch (style) {
            case 0:
                // one hour later
                result = currTime + 3600000L;
                break;
            case 1:
                // today at 18:00, if that is still ahead
                Calendar todayCalendar = Calendar.getInstance();
                todayCalendar.setTimeInMillis(currTime);
                // Example: a currTime of 14:25:40 gives the same day's 18:00:00. At 18:05 or later
                // this style yields 0 rather than moving to the next day. Milliseconds carry over
                // from currTime because MILLISECOND is not reset.
                if (todayCalendar.get(Calendar.HOUR_OF_DAY) < 18) {
                    Calendar eveningCalendar = Calendar.getInstance();
                    eveningCalendar.setTimeInMillis(currTime);
                    eveningCalendar.set(Calendar.HOUR_OF_DAY, 18);
                    eveningCalendar.set(Calendar.MINUTE, 0);
                    eveningCalendar.set(Calendar.SECOND, 0);
                    result = eveningCalendar.getTimeInMillis();
                } else {
                    result = 0;
                }
                break;
            case 2:
                // tomorrow at 08:00
                Calendar tomorrowCalendar = Calendar.getInstance();
                tomorrowCalendar.setTimeInMillis(currTime);
                // Adding to DAY_OF_YEAR rolls across month and year ends. For example, the last
                // day of a month at 22:00 gives the first day of the next month at 08:00.
                tomorrowCalendar.add(Calendar.DAY_OF_YEAR, 1);
                tomorrowCalendar.set(Calendar.HOUR_OF_DAY, 8);
                tomorrowCalendar.set(Calendar.MINUTE, 0);
                tomorrowCalendar.set(Calendar.SECOND, 0);
                result = tomorrowCalendar.getTimeInMillis();
                break;
            case 3:
                // next week, Monday at 08:00
                Calendar nextWeekCalendar = Calendar.getInstance();
                nextWeekCalendar.setTimeInMillis(currTime);
                // Calendar is lenient by default, so a WEEK_OF_MONTH past the month's last week
                // moves into the next month. DAY_OF_WEEK then picks Monday within that week, and
                // which Monday that is depends on the locale's first day of the week.
                nextWeekCalendar.set(Calendar.WEEK_OF_MONTH, nextWeekCalendar.get(Calendar.WEEK_OF_MONTH) + 1);
                nextWeekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                nextWeekCalendar.set(Calendar.HOUR_OF_DAY, 8);
                nextWeekCalendar.set(Calendar.MINUTE, 0);
                nextWeekCalendar.set(Calendar.SECOND, 0);
                result = nextWeekCalendar.getTimeInMillis();
                break;
            case 4:
                // Style 4 returns the stored picked time and ignores currTime; the result is 0 if
                // nothing was stored.
                result = getTimePickDay(context);
                break;
        }
        return result;
    }

    public static long getTimeStartSnooze(Context context) {
        return PrefUtils.getLong(context, "KEY_TIME_START_SNOOZE", 0L);
    }

    /**
     * Stores a scheduled message both through SmsHelper and in DbHelper, with type 6 and groupdId
     * set to groupId. Returns without changes when context, mess or scheduledConv is null. If the
     * conversation has no thread yet (a negative threadId), a thread is obtained or created for
     * its recipients and written into both id and threadId of scheduledConv, so later calls reuse
     * it.
     */
    public static void insertScheduledInboxMess(Context context, Mess mess,
                                                long groupId, Conv scheduledConv) {
        if (context == null || mess == null || scheduledConv == null)
            return;
        DbHelper dbHelper = DbHelper.getInstance(context);
        SmsHelper smsHelper = SmsHelperFactory.get(context);
        if (mess.isMms) {
            // In the MMS branch, mess.threadId is copied before the thread is resolved, then set
            // again below once a non-negative thread is known.
            mess.threadId = scheduledConv.threadId;
            if (scheduledConv.threadId < 0) {
                scheduledConv.id = scheduledConv.threadId = Utils
                        .getOrCreateThreadId(
                                context,
                                Util.converArrayString(scheduledConv
                                        .getListNumbers()));
            }
            mess.groupdId = groupId;
            mess.type = 6;
            // If no thread could be obtained, the MMS is kept only in DbHelper and is not written
            // through SmsHelper.
            if (scheduledConv.threadId >= 0) {
                mess.threadId = scheduledConv.threadId;
                smsHelper.insertOrUpdateMms(mess);
            }
            // For DbHelper, number holds all of the conversation's recipients joined by
            // Util.converArrayNumberConv.
            mess.number = Util.converArrayNumberConv(scheduledConv
                    .getListNumbers());
            dbHelper.insertSecretMess(mess);
        } else {

            mess.type = 6;
            mess.read = 1;
            // In the SMS branch, the message is written through SmsHelper before the thread is
            // resolved and before threadId and groupdId are set on mess. That write therefore uses
            // whatever threadId mess already had.
            smsHelper.insertOrUpdateSms(mess);
            if (scheduledConv.threadId < 0) {
                scheduledConv.id = scheduledConv.threadId = Utils
                        .getOrCreateThreadId(
                                context,
                                Util.converArrayString(scheduledConv
                                        .getListNumbers()));
            }
            mess.groupdId = groupId;
            mess.threadId = scheduledConv.threadId;
            mess.type = 6;
            dbHelper.insertSecretMess(mess);
        }
    }

    public static boolean isFillToolbarColor(Context context) {
        return PrefUtils.getBoolean(context,
                R.string.pref_style_color_key, true);
    }

    /**
     * A snooze is active only when a style is set, it started in the past, and its end, computed
     * from the start time, lies in the future. Example: a style 0 snooze started 20 minutes ago
     * ends 40 minutes from now, so this returns true. A style 1 snooze started after 18:00 gets an
     * end of 0 and returns false.
     */
    public static boolean isHasSnooze(Context context) {
        int style = CONFIG.getStyleSnooze(context);
        long timeStartSnooze = CONFIG.getTimeStartSnooze(context);
        return style != -1
                && CONFIG.getTimeSnoozeWithStyle(context, style, timeStartSnooze) > System
                .currentTimeMillis()
                && timeStartSnooze < System.currentTimeMillis();
    }

    /**
     * Group type 2 always turns the light off. For other types, an existing NumberOptions row
     * decides on its own; otherwise the group's flag is used. This means a row created only by
     * toggleNotification also overrides the group's light setting.
     */
    public static boolean isLightOn(Context context, Group group, String number) {
        boolean isLightOn;
        switch (group.type) {
            case 2:
                isLightOn = false;
                break;
            default:
                DbHelper dbHelper = DbHelper.getInstance(context);
                NumberOptions numberOptions = dbHelper.getNumberOptions(number);
                isLightOn = (numberOptions != null) ? numberOptions.isLight() : group.isLight();
                break;
        }
        return isLightOn;
    }

    /**
     * Resolved the same way as isLightOn, but for the master notification switch.
     * toggleNotification writes the per-number value.
     */
    public static boolean isNotificationOn(Context context, Group group, String number) {
        boolean isNotificationOn;
        switch (group.type) {
            case 2:
                isNotificationOn = false;
                break;
            default:
                DbHelper dbHelper = DbHelper.getInstance(context);
                NumberOptions numberOptions = dbHelper.getNumberOptions(number);
                Logging.e("isNotificationOn %s,%s,%s", number, numberOptions == null, group == null);
                isNotificationOn = (numberOptions != null) ? numberOptions.isNotificationMaster() : group.isNotificationMaster();
                break;
        }
        return isNotificationOn;
    }

    public static boolean isPopupWithSound(Context context) {
        return PrefUtils.getBoolean(context, R.string.pref_quick_reply_sound_key, false);
    }

    /**
     * Returns false without reading the database when Util.checkShowPopupPermission fails. Group
     * types 2 and 3 never show quick reply. Other types use the number's popup flag if a row
     * exists, and the group's flag otherwise.
     */
    public static boolean isQuickReplyOn(Context context, Group group, String number) {
        boolean isQuickReplyOn = false;
        if (Util.checkShowPopupPermission(context)) {
            switch (group.type) {
                case 2:
                case 3:
                    isQuickReplyOn = false;
                    break;
                default:
                    DbHelper dbHelper = DbHelper.getInstance(context);
                    NumberOptions numberOptions = dbHelper.getNumberOptions(number);
                    isQuickReplyOn = (numberOptions != null) ? numberOptions.isNotificationPopup() : group.isNotificationPopup();
                    break;
            }
        }
        return isQuickReplyOn;
    }

    public static boolean isSecrectOnWear(Context context) {
        return PrefUtils.getBoolean(context,
                R.string.pref_secret_wear_key, false);
    }

    /**
     * KEY_SEND_SMS_LIKE_DEFAULT stays -1 until setSendLikeSms stores a choice, and only 1 returns
     * true here. isShowAskSendSms is true only while the value is negative, so a stored 0 neither
     * sends nor asks again.
     */
    public static boolean isSendSms(Context context) {
        int default_send_mms = PrefUtils.getInt(context, "KEY_SEND_SMS_LIKE_DEFAULT", -1);
        return default_send_mms == 1;
    }

    public static boolean isShowAskSendSms(Context context) {
        int default_send_mms = PrefUtils.getInt(context, "KEY_SEND_SMS_LIKE_DEFAULT", -1);
        return default_send_mms < 0;
    }

    /**
     * Reads the count stored by setDefaultShowDateHeader. A positive count shows headers only when
     * it is above 15, so 16 shows them and 15 does not. 0 hides them, -1 forces them on, and any
     * other negative value hides them.
     */
    public static boolean isShowDateHeader(Context context) {
        boolean isShow;
        int count_conv = PrefUtils.getInt(context, "KEY_VALUE_COUNT_CONV", 0);
        if (count_conv > 0) {
            isShow = count_conv > 15;
        } else {
            isShow = count_conv == -1;
        }
        return isShow;
    }

    public static boolean isShowDateHeaderOnPreference(Context context) {
        return PrefUtils.getBoolean(context, R.string.pref_date_header_key, false);
    }

    public static boolean isShowFeatureBackupRestore(Context context) {
        return PrefUtils.getBoolean(context, "is_show_feature_backup_restore", true);
    }

    /**
     * Frequent emoji appear once the stored count reaches 5. The unset value -1 and counts up to 4
     * hide them.
     */
    public static boolean isShowFrequentRecentEmoji(Context context) {
        return PrefUtils.getInt(context, "KEY_SHOW_FREQUENT_EMOJI", -1) >= 5;
    }

    /**
     * The hint flags default to true and are cleared by the matching setShowHint methods.
     */
    public static boolean isShowHintFirstLaunch(Context context) {
        return PrefUtils.getBoolean(context, "SHOW_HINT_FIRST_LAUNCH", true);
    }

    public static boolean isShowHintSecretGuide(Context context) {
        return PrefUtils.getBoolean(context, "SHOW_HINT_SECRET_GUIDE", true);
    }

    public static boolean isShowHintSwipe(Context context) {
        return PrefUtils.getBoolean(context, "SHOW_HINT_SWIPE", true);
    }

    public static boolean isVibrateOn(Context context, Group group, String number) {
        boolean isVibrateOn;
        switch (group.type) {
            case 2:
                isVibrateOn = false;
                break;
            default:
                DbHelper dbHelper = DbHelper.getInstance(context);
                NumberOptions numberOptions = dbHelper.getNumberOptions(number);
                isVibrateOn = (numberOptions != null) ? numberOptions.isNotificationVibrate() : group.isNotificationVibrate();
                break;
        }
        return isVibrateOn;
    }

    public static boolean secretConfirmed(Context context) {
        return PrefUtils.getBoolean(context,
                context.getString(R.string.pref_secret_know_key), false);
    }

    /**
     * A stored negative value sticks: once -1 is written, only another negative val replaces it.
     * Example: with 10 stored, val 3 stores 3; with -1 stored, val 20 is ignored.
     */
    public static void setDefaultShowDateHeader(Context context, int val) {
        int count_conv = PrefUtils.getInt(context, "KEY_VALUE_COUNT_CONV", 0);
        if (count_conv >= 0 || val < 0)
            PrefUtils.setInt(context, "KEY_VALUE_COUNT_CONV", val);
    }

    /**
     * Saves type, name and cache, then drops the cached Font. The next getFont rebuilds it from
     * these values plus the current text scale, since fontScale is not saved here.
     */
    public static void setFont(Context context, Font font) {
        PrefUtils.setInt(context, "FONT_TYPE", font.type);
        PrefUtils.setString(context, "FONT_NAME", font.name);
        PrefUtils.setString(context, "FONT_URL", font.cache);
        CONFIG.font = null;
    }

    public static void setFrequentRecentEmoji(Context context, int count) {
        PrefUtils.setInt(context, "KEY_SHOW_FREQUENT_EMOJI", count);
    }

    public static void setHeightKeyBoard(Context context, int value) {
        PrefUtils.setInt(context, "KEY_BOARD_HEIGHT", value);
    }

    public static void setIsShowFeatureBackupRestore(Context context, boolean val) {
        PrefUtils.setBoolean(context, "is_show_feature_backup_restore", val);
    }

    public static void setKeyConversationWorking(Context context, String value) {
        PrefUtils.setString(context, "KEY_CONVERSATION_WORKING", value);
    }

    public static void setLastClearNotification(Context context) {
        PrefUtils.setLong(context, "KEY_LAST_CLEAR_NOTIFICATION", System.currentTimeMillis());
    }

    public static void setLastTimeOpenApp(Context context) {
        PrefUtils.setLong(context, "KEY_LAST_TIME_OPEN_APP", System.currentTimeMillis());
    }

    /**
     * Takes the time from the caller, unlike setLastTimeOpenApp, which always stores the current
     * time.
     */
    public static void setLastVisibleSecretScreen(Context context, long value) {
        PrefUtils.setLong(context, "KEY_LAST_TIME_VISIBLE_SECRET_MESSAGE", value);
    }

    public static void setPositionTempX(Context context, float x) {
        PrefUtils.setFloat(context, R.string.button_temp_X_key, x);
    }

    public static void setPositionTempY(Context context, float y) {
        PrefUtils.setFloat(context, R.string.button_temp_Y_key, y);
    }

    /**
     * A null context is ignored, whereas the other setters pass context straight to PrefUtils.
     */
    public static void setSecretConfirmed(Context context, boolean val) {
        if (context != null)
            PrefUtils.setBoolean(context, context.getString(R.string.pref_secret_know_key), val);
    }

    /**
     * isSendSms reads this value as 1, and isShowAskSendSms checks whether it is negative.
     */
    public static void setSendLikeSms(Context context, int type) {
        PrefUtils.setInt(context, "KEY_SEND_SMS_LIKE_DEFAULT", type);
    }

    /**
     * The three hint setters below only ever write false; none of them turns a hint back on.
     */
    public static void setShowHintFirstLaunch(Context context) {
        PrefUtils.setBoolean(context, "SHOW_HINT_FIRST_LAUNCH", false);
    }

    public static void setShowHintSecretGuide(Context context) {
        PrefUtils.setBoolean(context, "SHOW_HINT_SECRET_GUIDE", false);
    }

    public static void setShowHintSwipe(Context context) {
        PrefUtils.setBoolean(context, "SHOW_HINT_SWIPE", false);
    }

    public static void setShowQuickReplyView(Context context, boolean isShow) {
        PrefUtils.setBoolean(context, "SHOW_QUICK_REPLY_VIEW", isShow);
    }

    public static void setStyleSnooze(Context context, int style) {
        PrefUtils.setInt(context, "KEY_STYLE_SNOOZE", style);
    }

    public static void setTimePickDay(Context context, long value) {
        PrefUtils.setLong(context, "KEY_TIME_PICK_DATE", value);
    }

    public static void setTimeStartSnooze(Context context, long timestart) {
        PrefUtils.setLong(context, "KEY_TIME_START_SNOOZE", timestart);
    }

    /**
     * Shows a single-choice list of the SIMs from SIMUtils.getAllSims and reports the tapped one
     * to listener. The dialog has no buttons. Tapping a row dismisses it and calls the listener;
     * with a null listener, taps do nothing and the dialog stays open. Closing the dialog any
     * other way sends no callback, so callers waiting for a choice may never hear back.
     */
    static void showSimOptions(final Context context, boolean fromNotification, final OnSimSelectionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final ArrayList<SIMUtils.SimInfo> allSims = SIMUtils.getAllSims(context);
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return allSims.size();
            }

            @Override
            public Object getItem(int position) {
                return allSims.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, null);
                TextView textview = (TextView) convertView.findViewById(android.R.id.text1);
                if (textview != null) {
                    SIMUtils.SimInfo simInfo = allSims.get(position);
                    int padding = (int) context.getResources().getDimension(R.dimen.padding_all);
                    textview.setPadding(padding, padding, padding, padding);
                    textview.setCompoundDrawablePadding(padding);
                    // A negative simIconRes means no icon. Passing 0 leaves the start drawable
                    // empty.
                    int icon = simInfo.simIconRes;
                    textview.setCompoundDrawablesWithIntrinsicBounds(
                            icon >= 0 ? icon : 0, 0, 0, 0);
                    textview.setText(simInfo.label);
                }
                return convertView;
            }
        };
        // A checked item of -1 starts with nothing selected. The builder gets a null listener
        // because the item click listener set below handles taps.
        final AlertDialog dialog = builder.setSingleChoiceItems(adapter, -1, null).create();
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int selectedPosition = position;
                if (selectedPosition > -1) {
                    if (listener != null) {
                        dialog.dismiss();
                        listener.onSimSelection(allSims.get(selectedPosition));
                    }
                }
            }
        });
        dialog.setTitle(context.getString(R.string.sms_sim_options_title));
        // From a notification there is no activity window, so the dialog takes the system alert
        // window type. That type requires the system alert window permission.
        if (fromNotification)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        dialog.show();
    }

    /**
     * Receives the SIM the user tapped in showSimOptions.
     */
    public interface OnSimSelectionListener {
        void onSimSelection(SIMUtils.SimInfo info);
    }

    /**
     * isSuccess is true with an empty errorCause once a send call returned without throwing. On
     * failure, errorCause holds the exception message, which may be null.
     */
    public interface OnTextSendListener {
        void onTextSend(boolean isSuccess, String errorCause);
    }

    /**
     * Turns on the lock pattern library's auto-save before launching, so the library stores the
     * drawn pattern. The result returns to the fragment's onActivityResult with request code 17.
     */
    public static void startCreatePattern(Fragment fragment) {
        Settings.Security.setAutoSavePattern(fragment.getActivity(), true);
        Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
                fragment.getActivity(), LockPatternActivity.class);
        fragment.startActivityForResult(intent, 17);
    }

    /**
     * Compares the input with the stored pattern. The result comes back to the activity with
     * request code 18.
     */
    public static void startValidatePattern(Activity activity) {
        Settings.Security.setAutoSavePattern(activity, true);
        Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                activity, LockPatternActivity.class);
        activity.startActivityForResult(intent, 18);
    }

    /**
     * Same as the activity overload, except that context builds the intent and the fragment
     * receives the result with code 18.
     */
    public static void startValidatePattern(Context context, Fragment fragment) {
        Settings.Security.setAutoSavePattern(context, true);
        Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                context, LockPatternActivity.class);
        fragment.startActivityForResult(intent, 18);
    }

    /**
     * Besides the notification flag, this also writes the conversation's current resolved color
     * into the number's options on every call. A non-zero color stored this way then takes
     * priority in getColorLightNumber. A missing row is created with flags 0.
     */
    public static void toggleNotification(Context context, Conv conv, boolean isNotificationOnOff) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        NumberOptions numberOptions = dbHelper.getNumberOptions(conv.getNumber());
        if (numberOptions == null) {
            numberOptions = new NumberOptions.Builder().setFlags(0).setNumber(conv.getNumber()).build();
        }
        // The number is set again on loaded rows too, so the key always matches conv.getNumber()
        // when insertOrUpdateNumberOptions writes it.
        numberOptions.number = conv.getNumber();
        numberOptions.color = conv.getResolvedColor();
        numberOptions.setNotificationMaster(isNotificationOnOff);
        dbHelper.insertOrUpdateNumberOptions(numberOptions);
    }

    /**
     * Refreshes only the scale in the cached Font, creating the Font first if needed; the cached
     * type and name are left unchanged.
     */
    public static void updateFontSize(Context mContext) {
        Font font = CONFIG.getFont(mContext);
        font.fontScale = CONFIG.getScaleText(mContext);
    }

    public static boolean useStrangerGroup(Context context) {
        return PrefUtils.getBoolean(context,
                R.string.pref_stranger_group_key, false);
    }

    /**
     * Backup schedules are read under the Preferences.Keys names, and an empty string means no
     * schedule is stored.
     */
    public static class BACKUP {
        public static String getAutoBackUpIncomingShedule(Context context) {
            return PrefUtils.getString(context, Preferences.Keys.INCOMING_TIMEOUT_SECONDS.key, "");
        }

        public static String getAutoBackUpShedule(Context context) {
            return PrefUtils.getString(context, Preferences.Keys.REGULAR_TIMEOUT_SECONDS.key, "");
        }

        /**
         * Defaults to the string form of AuthMode.XOAUTH when no mode was chosen.
         */
        public static String getSeverAuthention(Context context) {
            return PrefUtils.getString(context, "server_authentication",
                    AuthMode.XOAUTH.toString());
        }
    }

    public static class SMSMMS {
        public static boolean isSMSDeliveryReports(Context context) {
            return PrefUtils.getBoolean(context,
                    R.string.pref_sms_delivery_report_key, false);
        }

        /**
         * Sends a multipart SMS on the given slot and returns whether the send call completed.
         * Delivery intents are dropped unless the delivery report preference is on. On a
         * single-SIM device, slot is ignored and exceptions from SIMUtils are not caught, so they
         * reach the caller with no listener call. On dual SIM they are caught, reported to the
         * listener with the exception message, and false is returned. True means the request was
         * handed over, not that the message arrived.
         */
        public static boolean sendSMSMultipartText(Context context, String destinationAddress, String
                scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, OnTextSendListener textSendListener, int slot) {
            ArrayList<PendingIntent> deliveryIntent = isSMSDeliveryReports(context) ? deliveryIntents : null;
            boolean isSend;
            if (!SIMUtils.isDualSim(context)) {
                SIMUtils.sendMultipartText(destinationAddress, scAddress,
                        parts, sentIntents, deliveryIntent);
                if (textSendListener != null)
                    textSendListener.onTextSend(true, "");
                isSend = true;
            } else {
                try {
                    SIMUtils.sendMultipartText(context, destinationAddress, scAddress,
                            parts, sentIntents, deliveryIntent, slot);
                    if (textSendListener != null)
                        textSendListener.onTextSend(true, "");
                    isSend = true;
                } catch (Throwable ex) {
                    isSend = false;
                    if (textSendListener != null)
                        textSendListener.onTextSend(false, ex.getMessage());
                }
            }
            return isSend;
        }

        /**
         * Like sendSMSMultipartText, but on a dual-SIM device it asks the user for a SIM first and
         * returns at once. The send and the listener call happen later from the dialog, and
         * nothing is sent if the dialog closes without a choice. The delivery report preference is
         * read once, before the dialog opens.
         */
        public static void sendSMSMultipartTextWithChoiceModeIfAny(
                final Context context, final String destinationAddress, final String scAddress,
                final ArrayList<String> parts, final ArrayList<PendingIntent> sentIntents,
                final ArrayList<PendingIntent> deliveryIntents, final OnTextSendListener textSendListener) {
            final boolean isDeliveryIntent = isSMSDeliveryReports(context);
            if (!SIMUtils.isDualSim(context)) {
                SIMUtils.sendMultipartText(destinationAddress, scAddress,
                        parts, sentIntents, isDeliveryIntent ? deliveryIntents : null);
                if (textSendListener != null)
                    textSendListener.onTextSend(true, "");
            } else {
                showSimOptions(context, false, new OnSimSelectionListener() {
                    @Override
                    public void onSimSelection(SIMUtils.SimInfo info) {
                        try {
                            SIMUtils.sendMultipartText(context, destinationAddress, scAddress,
                                    parts, sentIntents, isDeliveryIntent ?
                                            deliveryIntents
                                            : null, info.slot);
                            textSendListener.onTextSend(true, "");
                        } catch (Throwable ex) {
                            if (textSendListener != null)
                                textSendListener.onTextSend(false, ex.getMessage());
                        }
                    }
                });
            }
        }

        /**
         * Single-part counterpart of sendSMSMultipartText, with the same rules for the delivery
         * intent, the slot and exceptions.
         */
        public static boolean sendSMSText(Context context, String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, OnTextSendListener textSendListener, int slot) {
            PendingIntent pendingD = isSMSDeliveryReports(context) ? deliveryIntent : null;
            boolean isSend;
            if (!SIMUtils.isDualSim(context)) {
                SIMUtils.sendTextMessage(destinationAddress, scAddress, text,
                        sentIntent, pendingD);
                if (textSendListener != null)
                    textSendListener.onTextSend(true, "");
                isSend = true;
            } else {
                try {
                    SIMUtils.sendTextMessage(context, destinationAddress, scAddress, text, sentIntent,
                            pendingD, slot);
                    if (textSendListener != null)
                        textSendListener.onTextSend(true, "");
                    isSend = true;
                } catch (Throwable ex) {
                    isSend = false;
                    if (textSendListener != null)
                        textSendListener.onTextSend(false, ex.getMessage());
                }
            }
            return isSend;
        }

        /**
         * Single-part counterpart of sendSMSMultipartTextWithChoiceModeIfAny. On dual SIM the send
         * happens only after the user picks a SIM.
         */
        public static void sendSMSTextWithChoiceModeIfAny(
                final Context context, final String destinationAddress, final String scAddress, final String text, final PendingIntent sentIntent, final PendingIntent deliveryIntent, final OnTextSendListener textSendListener) {
            final boolean isDeliveryIntent = isSMSDeliveryReports(context);
            if (!SIMUtils.isDualSim(context)) {
                SIMUtils.sendTextMessage(destinationAddress, scAddress, text,
                        sentIntent, isDeliveryIntent ? deliveryIntent : null);
                if (textSendListener != null)
                    textSendListener.onTextSend(true, "");
            } else {
                showSimOptions(context, false, new OnSimSelectionListener() {
                    @Override
                    public void onSimSelection(SIMUtils.SimInfo info) {
                        try {
                            SIMUtils.sendTextMessage(context, destinationAddress, scAddress, text, sentIntent,
                                    isDeliveryIntent ?
                                            deliveryIntent
                                            : null, info.slot);
                            if (textSendListener != null)
                                textSendListener.onTextSend(true, "");
                        } catch (Throwable ex) {
                            if (textSendListener != null)
                                textSendListener.onTextSend(false, ex.getMessage());
                        }
                    }
                });
            }
        }
    }

    public static class SPAM {
        /**
         * Both spam helpers hand the key to the SmsHelper from SmsHelperFactory, so counting and
         * scanning match keys in the same way.
         */
        public static int getMatchedMessagesWithSpamKey(Context context, String spamKey) {
            return SmsHelperFactory.get(context).queryMessageCountBySpamKey(context, spamKey);
        }

        public static void scanAndInsertSpamByKey(Context context, String spamKey) {
            SmsHelperFactory.get(context).scanAndInsertSpamByKey(spamKey);
        }
    }

    public static class APP_SCREEN_LOCK {

        /**
         * The lock counts as enabled only when the preference is on and the library holds a stored
         * pattern. Turning the preference on before a pattern exists still returns false.
         */
        public static boolean hasLockApp(Context context) {
            return PrefUtils.getBoolean(context, context.getString(R.string.pref_screen_lock), false) && Settings.Security.hasPattern(context);
        }
    }

    public static class CALL {
        /**
         * Only numbers that pass PhoneNumberUtils.isGlobalPhoneNumber are dialed; other numbers
         * show a toast. ACTION_CALL dials directly, so it needs the CALL_PHONE permission, and
         * Util.startSafeActivity launches it. On dual SIM, the slot chosen in the picker is added
         * to the intent first, and closing the picker places no call.
         */
        public static void startCall(final Context context, final String number) {
            if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                final Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + number));
                if (!SIMUtils.isDualSim(context)) {
                    Util.startSafeActivity(context, intent);
                } else {
                    showSimOptions(context, false, new OnSimSelectionListener() {
                        @Override
                        public void onSimSelection(SIMUtils.SimInfo info) {
                            SIMUtils.putCallSlotOption(intent, info.slot);
                            Util.startSafeActivity(context, intent);
                        }
                    });
                }
            } else
                Toast.makeText(context, R.string.invalid_number, Toast.LENGTH_LONG).show();
        }
    }

    public static class NIGHT_MODE {
        /**
         * In night mode the color is darkened with ColorUtil.darkenMore2; otherwise it is returned
         * unchanged.
         */
        public static int getColorInNightMode(boolean isNightMode, int color) {
            return isNightMode ? ColorUtil.darkenMore2(color) : color;
        }

        /**
         * Start and end are minutes since midnight. A -1 in either field means no custom range was
         * stored, or the range was invalidated.
         */
        public static NightModeInfo getCustomNightModeInfo(Context context) {
            NightModeInfo ret = new NightModeInfo();
            ret.startTime = PrefUtils.getInt(context, context.getString(R.string.pref_night_custom_start_time_key), -1);
            ret.endTime = PrefUtils.getInt(context, context.getString(R.string.pref_night_custom_end_time_key), -1);
            return ret;
        }

        /**
         * The mode is stored as a string. As isInNightMode reads it, 0 follows the manual status
         * switch, 1 uses twilight at the last location, 2 is always on and 3 uses the custom
         * range.
         */
        public static int getNightModeActivation(Context context) {
            return Integer.valueOf(PrefUtils.getString(context, context.getString(R.string.pref_night_mode_key), "0"));
        }

        public static String getNightModeName(Context context) {
            int index = getNightModeActivation(context);
            // The stored index selects the entry directly, so it has to lie within
            // prefs_night_mode_entries.
            return context.getResources().getStringArray(R.array.prefs_night_mode_entries)[index];
        }

        public static void invalidateCustomNightModeInfo(Context context) {
            // Both bounds go back to -1. Until a new range is saved, isValidCustomNightMode
            // returns false and mode 3 never matches.
            PrefUtils.setInt(context, context.getString(R.string.pref_night_custom_start_time_key), -1);
            PrefUtils.setInt(context, context.getString(R.string.pref_night_custom_end_time_key), -1);
        }

        /**
         * Decides night mode from the activation mode. Unknown modes, and mode 1 without a
         * location, give false.
         */
        public static boolean isInNightMode(Context context) {
            boolean isUseNightMode = false;
            int activation = NIGHT_MODE.getNightModeActivation(context);
            long now = System.currentTimeMillis();
            switch (activation) {
                case 0:
                    isUseNightMode = PrefUtils.getBoolean(context, context.getString(R.string.pref_night_status), false);
                    break;
                case 1:
                    TwilightCalculator twilight = new TwilightCalculator();
                    Location location = SmsApp.mLastLocation;
                    // The location is read before retrieveLocation runs, so this call uses the
                    // earlier cached value whatever retrieveLocation updates.
                    SmsApp.retrieveLocation(context);
                    if (location == null)
                        break;
                    twilight.calculateTwilight(now, location.getLatitude(), location.getLongitude());
                    // state 1 means night
                    isUseNightMode = twilight.mState == 1;
                    break;
                case 2:
                    isUseNightMode = true;
                    break;
                case 3:
                    NightModeInfo nightModeInfo = getCustomNightModeInfo(context);
                    Calendar calendar = Calendar.getInstance();
                    // Current time in minutes since midnight. For a range of 60 to 360, 03:30
                    // gives 210 and counts as night. Both bounds are inclusive, and an unset range
                    // of -1 to -1 never matches. A range that crosses midnight cannot occur,
                    // because setCustomNightModeInfo requires the end to come after the start.
                    long currentTime = calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60L;
                    if (currentTime >= nightModeInfo.startTime && currentTime <= nightModeInfo.endTime)
                        isUseNightMode = true;
                    else
                        isUseNightMode = false;
                    break;
            }
            return isUseNightMode;
        }

        /**
         * True only for a stored range whose end comes after its start; the unset pair -1 and -1
         * fails.
         */
        public static boolean isValidCustomNightMode(Context context) {
            NightModeInfo info = getCustomNightModeInfo(context);
            return info.endTime > info.startTime;
        }

        /**
         * Rejects an end at or before the start with a toast and leaves the stored range
         * unchanged. For example, 22:00 to 06:00 (1320 to 360) is refused.
         */
        public static void setCustomNightModeInfo(Context context, int startTime, int endTime) {
            if (endTime <= startTime) {
                Toast.makeText(context, R.string.night_time_not_valid, Toast.LENGTH_LONG).show();
                return;
            }
            PrefUtils.setInt(context, context.getString(R.string.pref_night_custom_start_time_key), startTime);
            PrefUtils.setInt(context, context.getString(R.string.pref_night_custom_end_time_key), endTime);
        }

        public static void setInNightMode(Context context, boolean value) {
            PrefUtils.setBoolean(context, context.getString(R.string.pref_night_status), value);
        }

        public static void setNightModeActivation(Context context, int activation) {
            // Stored as a string so that getNightModeActivation's Integer.valueOf can read it
            // back.
            PrefUtils.setString(context, context.getString(R.string.pref_night_mode_key), String.valueOf(activation));
        }

        public static boolean shouldHideNightModeOnToolBar(Context context) {
            return PrefUtils.getBoolean(context, context.getString(R.string.pref_night_hide), false);
        }

        /**
         * Shows PickTimeDialog, setting context and click directly on its fields. A null manager
         * or context does nothing. Exceptions from show, such as after the state was saved, are
         * swallowed.
         */
        public static void showPickTimeDialog(android.app.FragmentManager manager, final Context context, final OnDialogButtonClick click) {
            if (manager == null || context == null) return;
            PickTimeDialog dialog = new PickTimeDialog();
            dialog.context = context;
            dialog.click = click;
            try {
                dialog.show(manager, null);
            } catch (Throwable ex) {
                // ignored
            }
        }

        /**
         * The custom-hours picker. The fragment manager takes only a public static fragment class.
         */
        public static class PickTimeDialog extends android.app.DialogFragment {
            /**
             * Set by showPickTimeDialog before show; onCreateDialog builds the dialog from these
             * fields.
             */
            Context context;
            OnDialogButtonClick click;

                /**
                 * Fills the DualTimePicker with the stored range; when no end is stored, it
                 * proposes one hour after now, for example 21:15 gives 1275 + 60 = 1335. OK saves
                 * the picker values and then calls onDialogButtonDone, even when
                 * setCustomNightModeInfo rejected them with its toast. Cancel only dismisses the
                 * dialog and reports cancel.
                 */
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    View view = LayoutInflater.from(context).inflate(R.layout.pick_time_night_mode, null);
                    builder.setView(view);
                    final DualTimePicker picker = (DualTimePicker) view.findViewById(R.id.pick_time_night_mode);
                    NightModeInfo custom = getCustomNightModeInfo(context);
                    // An unset start of -1 is passed to the picker as it is.
                    picker.setStartTime(custom.startTime);
                    if (custom.endTime == -1) {
                        Calendar cal = Calendar.getInstance();
                        custom.endTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) + 60;
                    }
                    picker.setEndTime(custom.endTime);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CONFIG.NIGHT_MODE.setCustomNightModeInfo(context, picker.getStartTime(), picker.getEndTime());
                            if (click != null) click.onDialogButtonDone();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (click != null) click.onDialogButtonCancel();
                        }
                    });
                    return alertDialog;
                }
        }

        /**
         * Splits minutes into hours and minutes without zero padding; 545 gives "9 : 5" and 1335
         * gives "22 : 15".
         */
        public static String showTimeFormat(Context context, int minutes) {
            int hour = minutes / 60;
            int mins = minutes % 60;
            return hour + " : " + mins;
        }

        /**
         * Reports which button of PickTimeDialog was pressed.
         */
        public interface OnDialogButtonClick {
            void onDialogButtonCancel();

            void onDialogButtonDone();
        }

        public static class NightModeInfo {
            /* minutes of the day */
            public int startTime;
            /**
             * Same unit as startTime, and -1 when unset. setCustomNightModeInfo stores it only
             * when it is greater than startTime.
             */
            public int endTime;
        }
    }
}
