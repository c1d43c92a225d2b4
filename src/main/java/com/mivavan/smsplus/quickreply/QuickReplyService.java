/*
 * A started service that turns each incoming-message intent into the floating quick-reply window
 * and runs in the foreground while the window is up. onStartCommand looks up the thread for the
 * sender number, loads the contact, options and latest message into the Conv, and then creates a
 * QuickReplyWrapper or hands it the new message. The wrapper's MyBackPress callback clears the
 * stored reference and leaves the foreground state when the window closes, so the next message
 * builds a fresh window. onDestroy removes any open window without animation.
 */
package com.mivavan.smsplus.quickreply;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.WindowManager;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.ui.conv.ConvActivity;
import com.mivavan.smsplus.util.CONFIG;

public class QuickReplyService extends Service {
	QuickReplyWrapper quickReplyWrapper;

	private WindowManager windowManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The theme is set in onCreate, before the wrapper inflates the overlay through this
		// service's inflater, so the inflated views pick up the night or day dialog style.
		setTheme(CONFIG.NIGHT_MODE.isInNightMode(getApplicationContext()) ? R.style.Mivavan_Theme2_Dialog_Transparent_Night
				: R.style.Mivavan_Theme2_Dialog_Transparent);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (quickReplyWrapper != null) {
			quickReplyWrapper.destroy(false);
			quickReplyWrapper = null;
		}
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent (for example, a redelivered start after the process was restarted) has
        // nothing to show, so the service stops and asks not to be restarted.
        if (intent == null){
            stopSelf();
            return START_NOT_STICKY;
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                GroupNumber number = bundle.getParcelable("_number");
                Group group = bundle.getParcelable("mGroup");
                long mid = bundle.getLong("_id");
                boolean isMms = bundle.getBoolean("mess_mms");
                SmsHelper mSms = SmsHelperFactory.get(this);
                // When the number is missing or no thread matches it, nothing is shown and no
                // foreground notification is posted for this start.
                if (number != null) {

                    Conv conv = mSms.queryThreadByNumber(number.getNumber());
                    if (conv != null) {
                        conv.loadContactInfo(this);
                        conv.loadOptions(this);
                        conv.resolvePersonalizedAttr(this, group);
                        conv.loadMessLaster(group, this);

                        // Only one window exists at a time. Later messages go to the open wrapper,
                        // which adds them to the pager.
                        if (quickReplyWrapper == null) {
                            quickReplyWrapper = new QuickReplyWrapper(this,
                                    windowManager, conv, group, mid, isMms,
                                    new QuickReplyWrapper.MyBackPress() {

                                        @Override
                                        public void callbackCall() {
                                            // Clearing the reference here lets the next start
                                            // command create a new window.
                                            quickReplyWrapper = null;
                                            stopForeground(true);
                                        }
                                    });
                        } else {
                            quickReplyWrapper.updateNewMess(conv, group, mid, isMms);
                        }
                        // Each start reposts the notification under the same id 1002, so it
                        // replaces the previous one.
                        startForegroundService(this, group, number, conv);
                    }
                }
            }
        }

		// Returns the base Service's default start result.
		return super.onStartCommand(intent, flags, startId);
	}

	private void startForegroundService(Context context, Group groups,
			GroupNumber firstNumberByGroup, Conv first) {
		startForeground(1002, getNotification(context, groups,
				firstNumberByGroup, first));

	}

	private Notification getNotification(Context context, Group groups,
			GroupNumber firstNumberByGroup, Conv first) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		// Groups that save to the private database show only generic text, with no sender and no
		// body.
		if (groups.isSaveToDb()) {
			builder.setContentTitle(context.getString(R.string.private_mess));
			builder.setContentText(context
					.getString(R.string.touch_for_open_private));
			builder.setSmallIcon(R.drawable.message_medium);
		} else {
			// The teaser setting 0 shows the sender and the message body; 2 hides the sender and
			// the large icon; any other value shows the sender with the generic "new message"
			// text. For example, with 1 the title is the sender label and the text is the generic
			// string.
			int showteaser = CONFIG.getNotificationDataSettings(context);
			String name;
			if (showteaser != 2) {
				name = firstNumberByGroup.getDisplayLabel(context);
			} else {
				name = context.getString(R.string.private_mess);
			}
			builder.setContentTitle(name);
			String sms_from;
			switch (showteaser) {
				case 0:
					sms_from = first.body;
					break;
				default:
					sms_from = context
							.getString(R.string.message_received_new_mess);
					break;
			}

			builder.setContentText(sms_from);
			builder.setSmallIcon(R.drawable.message_medium);
			if (showteaser != 2)
				builder.setLargeIcon(first.getSquareIcon(context,
						groups.type, true));
		}

		if (CONFIG.isPopupWithSound(context)) {

			String messageSound = CONFIG.getSoundUri(context, groups,
					firstNumberByGroup.number);
			// An empty sound setting or the value "NONE" leaves the notification without a sound.
			if (!TextUtils.isEmpty(messageSound)
					&& !messageSound
							.equals("NONE")) {
				Uri uri = Uri.parse(messageSound);
				if (uri != null) {
					builder.setSound(uri);
				}
			}
		}

		// if vibrates
		if (CONFIG.isVibrateOn(context, groups, firstNumberByGroup.number)) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		// setPriority is only called on API levels above 15.
		if (Build.VERSION.SDK_INT > 15)
			builder.setPriority(Notification.PRIORITY_LOW);

		// to launch app
		Intent intent = new Intent(context, ConvActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("mGroup", groups);
		bundle.putParcelable("conv", first);

		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the latest conversation.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		builder.setAutoCancel(true);
		return builder.build();
	}
}
