/*
 * Static helpers for the SMS app. They normalise phone numbers and turn recipient lists into
 * joined strings or sets, load MMS images from the provider or from files and shrink them for
 * display, and build the intents for sharing, calling, contacts and overlay permission. They also
 * send analytics events and check whether the app is the default SMS app. One stateful path runs
 * across calls: startActivityChangeDefault sets an SmsApp flag before asking the user to make the
 * app the default. Later, startDialogConvertData reads that flag, moves group members' threads out
 * of the system provider into the app's database, and clears the flag again.
 */
package com.mivavan.smsplus.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.content.ActivityNotFoundException;
import android.graphics.Rect;
import android.provider.ContactsContract;

import com.mivavan.analytics.Analytics;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.ui.IntentHandler;
import com.mivavan.util.AsyncTaskCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Util {
	/**
	 * A null context does nothing; otherwise every notification this app has posted is removed.
	 */
	public static void cancelAllNotifications(Context context) {
		if (context != null) {
			NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyMgr.cancelAll();
		}
	}

	public static boolean checkGPS(Context context) {
		// Reads the allowed-providers secure setting and reports GPS as allowed only when that
		// setting names the "gps" provider.
		String locationProvider = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		// The setting may be null on newer platforms; that counts as GPS not allowed.
		if (locationProvider != null && locationProvider.contains(LocationManager.GPS_PROVIDER)) {
			return true;
		}
		return false;
	}

	/**
	 * Turns non-ASCII digits into ASCII, trims the number and strips every plain space, so " 090
	 * 12 " becomes "09012". If that throws, the fallback only removes spaces, without trimming or
	 * converting digits. A null number comes back as null on both paths.
	 */
	public static String checkNumber(String number) {
        try {
            number =  PhoneNumberUtils.replaceUnicodeDigits(number)
                    .trim().replace(" ", "");
        } catch (Throwable e) {
            if (!TextUtils.isEmpty(number) && number.contains(" ")) {
                number = number.replace(" ", "");
            }
        }

        return number;
	}
	
	public static boolean checkShowPopupPermission(Context context) {
        final String PERMISSION_SYSTEM_ALERT_WINDOW = "android.permission.SYSTEM_ALERT_WINDOW";  
        // Checks the grant for the calling process or this app, whichever applies; the result is
        // true only for PERMISSION_GRANTED.
        int checkCallingOrSelfPermission = context.checkCallingOrSelfPermission(PERMISSION_SYSTEM_ALERT_WINDOW);  
        return checkCallingOrSelfPermission == PackageManager.PERMISSION_GRANTED;  
    }
	
	/**
	 * Joins the normalised numbers with " ;" after every number except the last, so ["1 2", "34"]
	 * gives "12 ;34". One recipient gives just its number, and an empty list gives "".
	 */
	public static String converArrayNumberConv(ArrayList<ConvItem> recipient) {
		String number = "";
		
		if (recipient.size() == 1) {
			number = checkNumber(recipient.get(0).getNumber());
		} else {
			for (int i = 0; i < recipient.size(); i++) {
				String str = checkNumber(recipient.get(i).getNumber());
				number += (i == recipient.size() - 1 ? str : (str + " ;"));
			}
		}
		
		return number;
	}
	
	/**
	 * Collects the distinct normalised numbers; being a HashSet, the result keeps no recipient
	 * order, and numbers that differ only by spaces merge into one.
	 */
	public static Set converArrayString(ArrayList<ConvItem> recipient) {
		Set numberSet = new HashSet();
		for (int i = 0; i < recipient.size(); i++) {
			String str = checkNumber(recipient.get(i).getNumber());
			if (!numberSet.contains(str)) {
				numberSet.add(str);
			}
		}
		return numberSet;
	}
	
	/**
	 * Same as the list overload, but for a plain array of numbers; duplicates after normalising
	 * collapse to one entry.
	 */
	public static Set converArrayString(String[] numbers) {
		Set numberSet = new HashSet();
		for (int i = 0; i < numbers.length; i++) {
			String str = checkNumber(numbers[i]);
			if (!numberSet.contains(str)) {
				numberSet.add(str);
			}
		}
		return numberSet;
	}
	
	/**
	 * Treats the timestamp as seconds when the current millisecond time is more than 100 times
	 * larger, and then scales it to milliseconds. A seconds value is about a thousandth of the
	 * current milliseconds, so the ratio is near 1000 and the value is multiplied by 1000. A
	 * millisecond value gives a ratio near 1 and is returned unchanged. Values of 1000 or less
	 * skip the check, which also avoids dividing by zero.
	 */
	public static long converTimeMms(long timestamp) {
		if (timestamp > 1000) {
			long timeNow = System.currentTimeMillis() / timestamp;
			if ((int)timeNow > 100) {
				return timestamp * 1000;
			}
		}
		
		return timestamp;
	}
	
	/**
	 * The result is in hundredths of a percent (0..10000 for 0..max) and is truncated by integer
	 * division before the float cast: value 3 with max 7 gives 30000 / 7 = 4285. A max of 0 throws
	 * ArithmeticException, and a value above 214748 overflows int in value * 10000.
	 */
	public static float convertToPercent(int value, int max) {
		return (float) (value * 10000 / max);
	}
	/**
	 * Inverse of convertToPercent, truncated toward zero: 4285 with max 7 gives 2.9995, so 2, one
	 * less than the value that was converted.
	 */
	public static int convertToValue(float percent, int max) {
		return (int) (percent * max / 10000f);
	}
	
	/**
	 * Decodes the image at the URI for display at up to half the screen width, optionally with
	 * rounded corners. It returns null when the stream can't be opened or decoding fails.
	 */
	public static Bitmap getAttachScaleBitmap(Context context, Uri uri, boolean rounded) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		ByteArrayOutputStream bytearrayoutputstream = null;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			inputStream = context.getContentResolver().openInputStream(uri);
			if (inputStream != null) {
				Point size = new Point();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display =  wm.getDefaultDisplay();
				display.getSize(size);
				
				// The whole stream is buffered in memory because it is decoded twice, once for
				// bounds and once for pixels, and a content stream can't be rewound.
				bytearrayoutputstream = new ByteArrayOutputStream();
				/**
				 * Read InputStream
				 */
				byte[] buffer = new byte[8192];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					bytearrayoutputstream.write(buffer, 0, len);
				}

				byte[] data = bytearrayoutputstream.toByteArray();

				/**
				 * First decode with inJustDecodeBounds=true to check dimensions
				 */
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);

				// Target width is half the screen width, for example 540 px on a 1080 px wide
				// screen.
				int reqWidth = size.x / 2;
				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;
				if (reqWidth == 0 || imageHeight == 0 || imageWidth == 0) {
					// A sample size below 1 is treated by BitmapFactory as 1, so these branches
					// decode at full size.
					options.inSampleSize = 0;
				} else {
					if (reqWidth > imageWidth) {
						options.inSampleSize = 0;
					} else {
						// Keeps the aspect ratio at the target width: a 2000x1500 image with
						// reqWidth 540 gives r = 0.27 and a height of 405. These scaled sizes feed
						// both the sample size and the later exact resize.
						float r = (reqWidth * 1.0f / imageWidth) * 1.0f;
						imageHeight = (int) (imageHeight * r);
						imageWidth = reqWidth;
						options.inSampleSize = BitmapUtil.calculateInSampleSize(options, imageWidth, imageHeight);
					}
				}
				
				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

				if (bitmap != null) {
					// Only when the image was wider than the target does imageWidth hold the
					// target; the exact resize then happens only if that width exceeds the
					// thumbnail_compose dimension.
					if (imageWidth > context.getResources().getDimension(R.dimen.thumbnail_compose)) {
						bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
					}

					if (rounded) {
						// Corner radius is a tenth of the shorter side, capped at 10 px: for
						// 540x405 it is min(54, 40, 10) = 10.
						bitmap = BitmapUtil.getRoundedCornerBitmap(bitmap, Math.min(
								Math.min(imageWidth / 10, imageHeight / 10), 10));
					}
				}
			}
		} catch (Throwable e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
					;
				}
			}
			if (bytearrayoutputstream != null) {
				try {
					bytearrayoutputstream.close();
				} catch (IOException ignored) {
					;
				}
			}
		}
		return bitmap;
	}

    /**
     * Context must be an Activity, or the cast below throws ClassCastException; the theme's list
     * item height is converted to pixels with the default display's metrics.
     */
    public static int getListPreferredItemHeight(Context context) {
        final TypedValue typedValue = new TypedValue();

        // Resolve list item preferred height theme attribute into typedValue
        context.getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeight, typedValue, true);

        final DisplayMetrics metrics = new DisplayMetrics();

        ((Activity) context).getWindowManager()
                .getDefaultDisplay().getMetrics(metrics);

        // getDimension() will return the pixel size for the display metrics
        return (int) typedValue.getDimension(metrics);
    }
	
	/**
	 * Picks a source in this order: an attachment id of 0 or more, or data that is already an MMS
	 * part URI, goes through the provider scaler. Other non-empty data is tried first as a media
	 * URI resolved to a file path, then as a file path, then as a URI. A negative id with empty
	 * data returns null.
	 */
	public static Bitmap getMmsImage(Context context, long id, String data, boolean rounded) {
		Bitmap bitmap = null;
		
		if (id >= 0 || (!TextUtils.isEmpty(data) && data.startsWith("content://mms/part/"))) {
			Uri uri;
			if (id >= 0) {
				uri = Uri.parse("content://mms/part/" + id);
			} else {
				uri = Uri.parse(data);
			}
			bitmap = getAttachScaleBitmap(context, uri, rounded);
		} else if (!TextUtils.isEmpty(data)) {
            Uri uri = Uri.parse(data);
            try {
                // getRealPathFromURI throws when the URI can't be queried or has no rows; that is
                // caught here so the file and URI fallbacks still run.
                String path = getRealPathFromURI(context, uri);
                bitmap = BitmapUtil.decodeBitmapFromFile(context, path);
                Logging.e("getMmsImage 1 %s,%s", data, bitmap == null);
            } catch (Throwable t) {

            }

            if (bitmap == null) {
                bitmap = BitmapUtil.decodeBitmapFromFile(context, data);
                if (bitmap == null) {
                    bitmap = BitmapUtil.decodeBitmapFromUri(context, data);
                }
            }

            Logging.e("getMmsImage %s,%s", data, bitmap == null);
		}
		
		return bitmap;
	}

    /**
     * Returns 0 before Lollipop. Otherwise it returns the platform's navigation_bar_height
     * dimension in pixels, or 50 when that resource can't be found.
     */
    public static int getNavigationBottomHeight(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }

        int height = 50;
        Resources resources = context.getResources();
        int resourceId=resources.getIdentifier("navigation_bar_height","dimen", "android");
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }
	
	/**
	 * Uses the same precedence as getMmsImage: a provider part URI when attachmentId is 0 or more,
	 * else attachmentData, else "".
	 */
	public static String getPathShare(Mess mess) {
		String path = "";
		if (mess.attachmentId >= 0) {
			path = "content://mms/part/" + mess.attachmentId;
		} else if (!TextUtils.isEmpty(mess.attachmentData)) {
			path = mess.attachmentData;
		}
		
		return path;
	}
	
	/**
	 * Returns the media DATA column of the first row. A null cursor, a missing column or an empty
	 * result throws, so callers must catch. The cursor is closed on every path.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;

		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			DbHelper.tryClose(cursor);
		}
	}
	
	/**
	 * Hides the soft keyboard for the window the view is attached to; any failure, such as a null
	 * view, is ignored.
	 */
	public static void hiddenKeyBoard(View v) {
		try {
			final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		} catch (Throwable e) {
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	public static boolean isSmsDefault(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultPackage = Telephony.Sms.getDefaultSmsPackage(context);
			String currentPackage = context.getPackageName();
			// getDefaultSmsPackage can return null when no default is set; that counts as not default.
			if (currentPackage.equals(defaultPackage)) {
				return true;
			} else {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * The event goes through the Application of a Service or an Activity; any other context sends
	 * nothing, and errors are ignored.
	 */
	public static void setAnalyticActionBar(Context context, String label) {
		final String CATEGORY_ANALYTIC_APP_SETTING = "App setting";
		final String ACTION_ANALYTIC_ACTION_BAR_FILL_COLOR = "Action bar fill color";
		try {
			if (context instanceof Service) {
				Application application = ((Service) context).getApplication();
				Analytics.sendEvent(application, CATEGORY_ANALYTIC_APP_SETTING,
                        ACTION_ANALYTIC_ACTION_BAR_FILL_COLOR, label);
			} else if (context instanceof Activity) {
				Analytics.sendEvent(((Activity) context).getApplication(), CATEGORY_ANALYTIC_APP_SETTING,
						ACTION_ANALYTIC_ACTION_BAR_FILL_COLOR, label);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Only a Service context reports this event; an Activity context sends nothing.
	 */
	public static void setAnalyticActionQuickReply(Context context, String label) {
		final String CATEGORY_ANALYTIC_APP_SETTING = "App setting";
		final String ACTION_ANALYTIC_ACTION_QUICK_REPLY_ACTION = "Quick reply action";
		try {
			if (context instanceof Service) {
				Application application = ((Service) context).getApplication();
				Analytics.sendEvent(application, CATEGORY_ANALYTIC_APP_SETTING,
						ACTION_ANALYTIC_ACTION_QUICK_REPLY_ACTION, label);
			}
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Both Service and Activity contexts report the send event; other contexts send nothing.
	 */
	public static void setAnalyticActionSendMess(Context context, String label) {
		final String CATEGORY_ANALYTIC_APP_SETTING = "App setting";
		final String ACTION_ANALYTIC_ACTION_SEND = "Send Action";
		try {
			if (context instanceof Service) {
				Application application = ((Service) context).getApplication();
                Analytics.sendEvent(application, CATEGORY_ANALYTIC_APP_SETTING, ACTION_ANALYTIC_ACTION_SEND, label);
            } else if (context instanceof Activity) {
                Application application = ((Activity) context).getApplication();
                Analytics.sendEvent(application, CATEGORY_ANALYTIC_APP_SETTING, ACTION_ANALYTIC_ACTION_SEND, label);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * This and the Activity-only analytics helpers below ignore every error, so a null activity
	 * just sends no event.
	 */
	public static void setAnalyticAttactment(Activity activity, String label){
		final String CATEGORY_ANALYTIC_CONV = "Conv";
		final String ACTION_ANALYTIC_ATTACTMENT = "Attactment";
		try {
			Application application = activity.getApplication();
			Analytics.sendEvent(application, CATEGORY_ANALYTIC_CONV, ACTION_ANALYTIC_ATTACTMENT, label);
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Unlike the other helpers, the caller chooses the action; the category is fixed to
	 * notification config.
	 */
	public static void setAnalyticConfigNotification(Activity activity, String action, String label) {
		final String CATEGORY_ANALYTIC_CONFIG_NOTIFICATION = "Config notification";
		try {
			Application application = activity.getApplication();
			Analytics.sendEvent(application, CATEGORY_ANALYTIC_CONFIG_NOTIFICATION, action, label);
		} catch (Throwable t) {
		}
	}
	
	public static void setAnalyticGroup(Activity activity, String label) {
		final String CATEGORY_ANALYTIC_APP_SETTING = "App setting";
		final String ACTION_ANALYTIC_OPEN = "Open";
		try {
			Application application = activity.getApplication();
			Analytics.sendEvent(application, CATEGORY_ANALYTIC_APP_SETTING, ACTION_ANALYTIC_OPEN, label);
		} catch (Throwable t) {
		}
	}
	
	public static void setAnalyticNewConversation(Activity activity, String label) {
		final String CATEGORY_ANALYTIC_APP_SETTING = "App setting";
		final String ACTION_ANALYTIC_NEW_CONVERSATION = "New conversation";
		try {
			Application application = activity.getApplication();
			Analytics.sendEvent(application, CATEGORY_ANALYTIC_APP_SETTING, ACTION_ANALYTIC_NEW_CONVERSATION,
					label);
		} catch (Throwable t) {
		}
	}
	
	public static void setAnalyticSearchText(Activity activity, String label) {
		final String CATEGORY_ANALYTIC_APP_SETTING = "App setting";
		final String ACTION_ANALYTIC_SEARCH_TEXT = "Search text";
		try {
			Application application = activity.getApplication();
			Analytics.sendEvent(application, CATEGORY_ANALYTIC_APP_SETTING, ACTION_ANALYTIC_SEARCH_TEXT, label);
		} catch (Throwable t) {
		}
	}
	
	public static void setAnalyticSnoozeTime(Activity activity, String label) {
		final String CATEGORY_ANALYTIC_APP_SETTING = "App setting";
		final String ACTION_ANALYTIC_SNOOZE_NOTIFICATION = "Snooze notification";
		try {
			Application application = activity.getApplication();
			Analytics.sendEvent(application, CATEGORY_ANALYTIC_APP_SETTING,
					ACTION_ANALYTIC_SNOOZE_NOTIFICATION, label);
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Routes the share through the app's own IntentHandler with a custom action. The plain body
	 * goes in EXTRA_TEXT, and the TEMPLATE extra is set only for non-empty HTML. NEW_TASK lets a
	 * non-Activity context start it.
	 */
	public static void shareMess(String body, String htmlText, Context context) {
        Intent intent = new Intent(context, IntentHandler.class);
		intent.setAction("ACTION_TEXT_SHARE");
		intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!TextUtils.isEmpty(htmlText)) {
            intent.putExtra("android.intent.extra.TEMPLATE", htmlText);
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Sends the text and the content at path as image/jpeg through a chooser. The read grant lets
	 * the receiving app open the URI. No NEW_TASK flag is added here, unlike the other share
	 * helpers.
	 */
	public static void shareMmsChooser(Context context, String path, String messageContent) {
		Intent share = new Intent();
	    share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, messageContent);
	    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
	    share.setType("image/jpeg");
	    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    context.startActivity(Intent.createChooser(share, "send"));
	}

    /**
     * Plain-text share through a chooser titled with share_with; NEW_TASK is set on the chooser so
     * any context can start it.
     */
    public static void shareTextChooser(String text, Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(
                Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_with))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A provider part (attachmentId 0 or more) is opened with NEW_TASK and a read grant. Otherwise
     * the attachmentData URI is opened with no flags set; with neither, nothing starts.
     */
    public static void showAttachImage(Context context, Mess mess) {
        Logging.e("showAttachImage %s,%s", mess.attachmentData, mess.attachmentId);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if (mess.attachmentId >= 0) {
            Uri uri = Uri.parse("content://mms/part/" + mess.attachmentId);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            intent.setFlags(flags);
            context.startActivity(intent);
        } else if (!TextUtils.isEmpty(mess.attachmentData)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(mess.attachmentData), "image/*");
            context.startActivity(intent);
        }
    }
	
	public static void startActivityChangeDefault(Context context) {
		// The flag is set before the system prompt is shown, so startDialogConvertData sees it
		// once the user comes back.
		SmsApp.setCheckConvertData(true);// to Convert Group and all mess not is Group
		Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
		intent.putExtra("package", context.getPackageName());
		context.startActivity(intent);
	}
	
	/**
	 * ACTION_CALL places the call directly and needs the CALL_PHONE permission. A number that
	 * fails isGlobalPhoneNumber shows an error toast instead.
	 */
	public static void startCall(Context context, String number) {
		if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
			Intent myIntentCall = new Intent(Intent.ACTION_CALL);
			myIntentCall.setData(Uri.parse("tel:" + number));
			myIntentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(myIntentCall);
		} else {
			Toast.makeText(context, R.string.error_no_init_call, Toast.LENGTH_LONG).show();
		}
	}
	
	public static void startDialogConvertData(final Context context) {
		// Runs only when the conversion flag is set, the app is the default SMS app and the device
		// runs KitKat or later. Being the default is required because the task deletes provider
		// threads.
		if (SmsApp.getConvertData() && isSmsDefault(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Logging.e("startDialogConvertData");
			new AsyncTaskCompat<Void, Void, Void>() {
				private ProgressDialog progressDialog;
				
				@Override
				protected void onPreExecute() {
					// The progress dialog can't be cancelled and needs a context that can show
					// dialogs; it stays up until onPostExecute.
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getString(R.string.no_dialog_convert_data));
					progressDialog.setCancelable(false);
					progressDialog.show();
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... params) {
					DbHelper dbHelper = DbHelper.getInstance(context);
					SmsHelper smsHelper = SmsHelperFactory.get(context);
					
					ArrayList<Group> listGroups = dbHelper.getGroups();
					for (Group group : listGroups) {
						// Group 1 and null entries are never converted; each other group's numbers
						// are handled one by one.
						if (group != null && group.id != 1L) {
							ArrayList<GroupNumber> listNumber = dbHelper.getNumbers(group.id);
							if (!listNumber.isEmpty()) {
								for (GroupNumber number : listNumber) {
									number.loadContactInfo(context);
									// Finds the provider thread for this number; without one there
									// is nothing to move.
									Conv conv = smsHelper.queryThreadByNumber(number.getNumber());
									Logging.e("conv null %s", conv == null);
									if (conv != null) {
										Cursor query = smsHelper.queryConversation(conv.id);
										ArrayList<Mess> listMess = dbHelper.getListMess(query, number.getNumber());
										// The provider thread is deleted only after the copy is
										// saved, so a failed load or save keeps those messages.
										if (listMess != null && !listMess.isEmpty()) {
											// Reuses the app's thread for this number in this
											// group. If there is none, it builds a new one with
											// this number as the only recipient.
											Conv convGroup = dbHelper.getThread(number.getNumber(), group.id);
											if (convGroup == null) {
												convGroup = new Conv();
												convGroup.addItem(new ConvItem(number.getNumber()));
												convGroup.loadContactInfo(context);
												convGroup.groupId = group.id;
											}
											dbHelper.insertOrUpdateSecretThread(convGroup);
											dbHelper.insertMutilSecretMess(listMess, convGroup);
										}
										// An empty but non-null list still deletes the provider
										// thread; only a null list leaves it.
										if (listMess != null) {
											smsHelper.deleteThread(conv.id);
											smsHelper.deleteAllSmsMMs(conv.id);
										}
									}
								}
							}
						}
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// Groups 1, 2 and 3 are each told to refresh once the work ends, whether or
					// not anything moved.
					SmsApp.sendBroadcastUpdate(context, new Group.Builder().setId(1L).build(),
							-1L);
					SmsApp.sendBroadcastUpdate(context, new Group.Builder().setId(2L).build(),
							-1L);
					SmsApp.sendBroadcastUpdate(context, new Group.Builder().setId(3L).build(),
							-1L);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}.executeParalel();
		}

		// Cleared right after the task is scheduled, not when it finishes, and also when the
		// conditions above failed, so one flag set allows at most one run.
		SmsApp.setCheckConvertData(false);// re-used
	}
	
	/**
	 * Asks the contacts app to show the number's contact or offer to create one; CLEAR_TOP and
	 * NEW_TASK let it start from any context.
	 */
	public static void viewOrAddContact(Conv conv, Context context) {
		Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:"
				+ conv.getNumber()));
		intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * Same request as the Conv overload, built from a raw number.
	 */
	public static void viewOrAddContact(String number, Context context) {
		Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:" + number));
		intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Shows the contact card of the number next to the anchor, like a QuickContactBadge, or the
	 * add-contact flow when the number has no contact.
	 */
	public static void viewOrAddContactLikeBadge(Context context, String number, View anchor) {
		Uri lookupUri = null;
		Cursor cursor = null;
		try {
			// Uri.encode keeps characters such as '+' or '#' intact inside the lookup path.
			cursor = context.getContentResolver().query(Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Column 0 is _ID and column 1 is LOOKUP_KEY, in projection order; only the first
				// matching contact is used.
				lookupUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
			}
		} catch (Throwable t) {
			Logging.e(t);
		} finally {
			DbHelper.tryClose(cursor);
		}
		// Both a failed query and a number with no contact fall back to the add-contact flow.
		if (lookupUri == null) {
			viewOrAddContact(number, context);
			return;
		}
		Rect rect = null;
		if (anchor != null) {
			int[] pos = new int[2];
			anchor.getLocationOnScreen(pos);
			// The rect is in screen coordinates so the card opens next to the anchor; a null
			// anchor leaves the rect null.
			rect = new Rect(pos[0], pos[1], pos[0] + anchor.getWidth(), pos[1] + anchor.getHeight());
		}
		ContactsContract.QuickContact.showQuickContact(context, rect, lookupUri,
				ContactsContract.QuickContact.MODE_LARGE, null);
	}

	/**
	 * startActivity that shows a message instead of crashing when no app takes the intent or the
	 * app may not start it.
	 */
	public static void startSafeActivity(Context context, Intent intent) {
		// Starting from outside an Activity needs NEW_TASK; note that the caller's intent object
		// is modified.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast.makeText(context, R.string.action_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * No flags are added, since the result must come back to this activity.
	 */
	public static void startSafeActivityForResult(Activity activity, Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast.makeText(activity, R.string.action_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the system screen where the user lets this app draw over other apps (Marshmallow and
	 * later); the answer comes back to onActivityResult with requestCode.
	 */
	public static void startSystemWindowPermissionIntent(Activity activity, int requestCode) {
		// Before Marshmallow nothing starts, so no result arrives for requestCode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + activity.getPackageName()));
			startSafeActivityForResult(activity, intent, requestCode);
		}
	}

	/**
	 * The bar that an action mode shows over the toolbar, or null when none is shown.
	 */
	public static View getActionModeView(Activity activity) {
		// Looks for the support library's bar first, then the platform's; getIdentifier returns 0
		// when the id doesn't exist.
		View view = activity.findViewById(android.support.v7.appcompat.R.id.action_mode_bar);
		if (view == null) {
			int id = activity.getResources().getIdentifier("action_mode_bar", "id", "android");
			if (id > 0) {
				view = activity.findViewById(id);
			}
		}
		return view;
	}

	/**
	 * Sends an MMS through android-smsmms with the MMSC, proxy and port of the app's MMS settings.
	 * A thread id of -1 lets the library find or create the thread from the addresses.
	 */
	public static void sendMMS(Context context, com.mivavan.smsplus.mms.Settings settings,
							   com.klinker.android.send_message.Message message, long threadId) {
		// Only the MMSC, proxy and port are copied; every other library setting keeps its default.
		com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
		sendSettings.setMmsc(settings.getMmsc());
		sendSettings.setProxy(settings.getMmsProxy());
		sendSettings.setPort(settings.getMmsPort());
		// Any negative id, not only -1, maps to NO_THREAD_ID.
		new com.klinker.android.send_message.Transaction(context, sendSettings).sendNewMessage(message,
				threadId < 0 ? com.klinker.android.send_message.Transaction.NO_THREAD_ID : threadId);
	}
	
}
