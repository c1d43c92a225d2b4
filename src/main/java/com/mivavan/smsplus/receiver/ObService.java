package com.mivavan.smsplus.receiver;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.db.TelephonyV8;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;

import java.util.HashMap;

/**
 * Started service that registers content observers on the MMS/SMS providers for each start action
 * and, on change, copies or refreshes MMS rows in the app's own database on a worker thread.
 */
public class ObService extends Service {

	public static String REGISTER_OB = "REGISTER_OB";
	public static String UN_REGISTER_OB = "UN_REGISTER_OB";
	public static String REGISTER_OB_RETRY = "REGISTER_OB_RETRY";
	public static String REGISTER_OB_GROUP = "REGISTER_OB_GROUP";
	public static String REGISTER_LISTENER_MMS = "REGISTER_LISTENER_MMS";
	public static String UN_REGISTER_LISTENER_MMS = "UN_REGISTER_LISTENER_MMS";

	private Uri CANONICAL_ADDRESS_URI = Uri
			.parse("content://mms-sms/canonical-addresses");

	private Handler mHandler = new Handler();

	long idMmsRetryTemp = -1;
	private ContentObserver mmsObserver = new MmsContentObserver(this, null);
	private ContentObserver mmsObserverGroup = new GroupContentObserver(this, null);
	private ContentObserver mmsCheckMmsToUpdate = new MmsUpdateObserver(this,mHandler);
	
	private boolean registered = false;
	private boolean isRunning = false;
	private boolean listenerMms = false;

	/**
	 * Runs on an observer's worker thread. The isRunning guard lets only the first change through
	 * per service lifetime, because onDestroy is what resets it. The service then unregisters and
	 * stops itself, so one request handles one outbox message.
	 */
	final void checkMMSNewTORemove(final long id) {
		synchronized (this) {
			if(isRunning)
				return;
			isRunning = true;
		}
		
		Uri uri = Uri.parse("content://mms");
		@SuppressWarnings("deprecation")
		Cursor retVal = getContentResolver().query(uri, null, "msg_box = 4",
				null, "_id");
		if(retVal != null && retVal.getCount()>0){
			if(retVal.moveToLast()){
				// Columns are read by index with a null projection, so this relies on the
				// provider's default column order: _id, then thread_id, then date.
				long idMessage = retVal.getLong(0);
				long threadId = retVal.getLong(1);
				Log.e("add in db id new =", idMessage + " and " + threadId);
				SmsHelper smsHelper = SmsHelperFactory
						.get(getBaseContext());
				DbHelper dbHelper = DbHelper.getInstance(getBaseContext());
				Conv c = getConv(smsHelper.getThreadById(threadId),getBaseContext());
				// An empty number means getConv found no thread row, so nothing is copied.
				if (!TextUtils.isEmpty(c.getNumber())) {
					GroupNumber groupNumber = dbHelper.getNumber(c
							.getNumber());
					groupNumber.loadContactInfo(getBaseContext());
					Group group = dbHelper.getGroup(groupNumber.groupId);
					// Only groups marked save-to-db get a copy; otherwise the message stays on the
					// device only.
					if (group!= null && group.isSaveToDb()) {
						// message box 4: outbox
						Mess mess = new Mess.Builder().setMMS(true).setId(idMessage).
								setThreadId(threadId).setNumber(c.getNumber()).
								setType(4).setDate(retVal.getLong(2)).build();
						
						mess.loadMMSFromDefault(smsHelper);
						Conv conv = dbHelper.getThread(c.getNumber(), group.id);
						if (conv == null) {
							conv = new Conv();
							conv.addItem(new ConvItem(groupNumber.number));
							conv.setDate(System.currentTimeMillis());
							conv.groupId = group.id;
							dbHelper.insertOrUpdateSecretThread(conv);
						}
						// id is the retry id passed in through REGISTER_OB_RETRY (or -1). It
						// becomes the row id, so an earlier failed copy is overwritten rather than
						// duplicated.
						mess.id = id;
						mess.idMessOnDevice = idMessage;
						mess = BitmapUtil.saveBitmapToDb(getBaseContext(),mess);
						
						// threadId and groupdId are set after saveBitmapToDb because it returns
						// the Mess that is actually stored.
						mess.threadId = conv.id;
						mess.groupdId = group.id;
						dbHelper.insertOrUpdateSecretMess(mess);
						conv.body = mess.body;
						conv.read = true;
						conv.setDate(System.currentTimeMillis());
						dbHelper.updateSecretThread(conv);
						if(conv != null){
							SmsApp.sendBroadcastConv(getBaseContext(), conv.id);
							SmsApp.sendBroadcastUpdate(getBaseContext(), group, conv.id);
						}
					}
					Logging.dumpOne(retVal);
				}
			}
		}
		// The cursor is closed whether or not it has rows.
		DbHelper.tryClose(retVal);
		stopListernerMMs(this);
		stopSelf();
	}

	/**
	 * Only looks up the thread of the newest outbox MMS and broadcasts it with
	 * action_update_new_thread_group. It shares the isRunning one-shot guard with
	 * checkMMSNewTORemove.
	 */
	final void checkMMSNewToGetThread() {
		synchronized (this) {
			if(isRunning)
				return;
			isRunning = true;
		}
		
		Uri uri = Uri.parse("content://mms");
		@SuppressWarnings("deprecation")
		Cursor retVal = getContentResolver().query(uri, null, "msg_box = 4", null, "_id");
		if(retVal != null && retVal.getCount()>0){
			if(retVal.moveToLast()){
				retVal.getLong(0);
				long threadId = retVal.getLong(1);
				Logging.dumpOne(retVal);
				// Closed before the broadcast; the cursor is never touched again after this.
				DbHelper.tryClose(retVal);
				sendBroadcast(new Intent("action_update_new_thread_group").putExtra("_id", threadId));
			}
		}
		DbHelper.tryClose(retVal);
		stopListernerMMs(this);
	}

	/**
	 * Runs on every Mms provider change with no isRunning guard; it is synchronized so concurrent
	 * worker threads process the newest row one at a time.
	 */
	final synchronized void checkMMSNewrefresh() {
		String[] projection = { "_id","thread_id", "date", "msg_box", "read", "ct_t", "sub" };
		Uri uri = Uri.parse("content://mms");
		@SuppressWarnings("deprecation")
		Cursor retVal = getContentResolver().query(uri, projection,
				null, null, "_id");
		if (retVal != null && retVal.getCount() > 0) {
			if (retVal.moveToLast()) {
				long id = retVal.getLong(0);
				long threadId = retVal.getLong(1);
				int type = retVal.getInt(3);
				long time = retVal.getLong(2);
				Util.converTimeMms(time);
				Log.e("Mms sendding =", id + " and " + threadId + " and type = " + type);
				
				SmsHelper smsHelper = SmsHelperFactory.get(getBaseContext());
	        	DbHelper dbHelper = DbHelper.getInstance(getBaseContext());
	        	Logging.dumpOne(retVal);
	        	Cursor threadById = smsHelper.getThreadById(threadId);
				
	        	Conv c = getConv(threadById,getBaseContext());
	        	// A single recipient goes to its contact's group; several recipients take the
	        	// group branch below.
	        	if(c.getListNumbers().size()==1){
	        		String number = c.getNumber();
	        		GroupNumber groupNumber = dbHelper.getNumber(number);
					// groupNumber.id == -1 signals that the number is not yet in the app's table.
					if(groupNumber.id == -1)
						groupNumber.id = 1;
					Group group = dbHelper.getGroup(groupNumber.groupId);
					// An unknown group falls back to group 1.
					if (group == null) {
						group = dbHelper.getGroup(1);
					}
					if(!group.isSaveToDb()){
						SmsApp.sendBroadcastConv(getBaseContext(), threadId);
						SmsApp.sendBroadcastUpdate(getBaseContext(), group, threadId);
						DbHelper.tryClose(retVal);
						return;
					}
					Conv conv = dbHelper.getThread(number, group.id);
					// Inserts the provider thread, now tagged with this group, then reads it back
					// to get the local id.
					if(conv == null){
						c.groupId = group.id;
						dbHelper.insertOrUpdateSecretThread(c);
						conv = dbHelper.getThread(number, group.id);
					}
					
					// An existing copy (matched by device id) only has its box type updated, so a
					// sent MMS that changes box is not duplicated.
					Mess oldMess = dbHelper.getSecretMessByIdOnDevice(id);
					if(oldMess== null){
						Mess.Builder builder = new Mess.Builder().setDate(retVal.getLong(2)).setType(type);
						oldMess = builder.setIdOnDevice(id).setMMS(true)
								.setRead(retVal.getInt(4)).setThreadId(conv.id).setGroupId(group.id)
								.setNumber(number).build();
						oldMess.loadMMSFromDefault(smsHelper);
					} else {
						oldMess.type = type;
					}
						
					// The image is saved to a file and attachmentId is set to -1 so later reads
					// use the file path, since the device row is deleted next.
					if (type == 1) {// received: keep the image, remove the MMS from the device
						Bitmap image = Util.getMmsImage(getBaseContext(),
								oldMess.attachmentId, oldMess.attachmentData,false);
						
						if (image != null) {
							String img = BitmapUtil.saveBitmap(image);
							oldMess.attachmentData = img;
							oldMess.attachmentId = -1;
						}
						smsHelper.deleteMMS(id);
					}
					
					dbHelper.insertOrUpdateSecretMess(oldMess);
					SmsApp.sendBroadcastConv(getBaseContext(), conv.id);
					SmsApp.sendBroadcastUpdate(getBaseContext(), group, threadId);
					
				}else if (c.getListNumbers().size() > 1) {// group
						Group group = dbHelper.getGroup(1);
						SmsApp.sendBroadcastConv(getBaseContext(), threadId);
						SmsApp.sendBroadcastUpdate(getBaseContext(), group, threadId);
				}
			}
		}
		DbHelper.tryClose(retVal);

	}

	/**
	 * Builds a Conv from the first row of a thread cursor: column 0 id, 1 snippet, 2 date, 3
	 * space-separated canonical address ids. It returns an empty Conv (no numbers) when the cursor
	 * is null or empty, and closes the cursor in either case.
	 */
	private Conv getConv(Cursor cur,Context context) {
		Conv conv = new Conv();
		if (cur != null && cur.moveToFirst()) {
			SmsHelper helper = SmsHelperFactory.get(context);
			HashMap<Long, String> addressMap = helper.getNumberMap();
			conv.id = cur.getLong(0);
			conv.threadId = conv.id;
			conv.body = cur.getString(1);
			long date = cur.getLong(2);
			conv.setDate(date);
			// For example "12 15" gives two recipients, looked up in the id-to-number map.
			String[] ids = cur.getString(3).split(" ");
			if (ids.length > 1) {
				for (String id : ids) {
					conv.getListNumbers().add(new ConvItem(addressMap.get(Long.parseLong(id))));
				}
			} else
				conv.getListNumbers().add(new ConvItem(addressMap.get(Long.parseLong(ids[0]))));
			conv.loadContactInfo(context);
		}
		DbHelper.tryClose(cur);
		return conv;
	}

	private void registerContentObservers() {
		ContentResolver resolver = getContentResolver();
		// notifyForDescendants is true so changes to any mms-sms sub-URI fire the observer.
		resolver.registerContentObserver(Uri.parse("content://mms-sms"), true,	mmsObserver);
	}
	private void registerObserverGroup() {
		ContentResolver resolver = getContentResolver();
		resolver.registerContentObserver(Uri.parse("content://mms-sms"), true,mmsObserverGroup);
	}
	
	private void registerObserverUpdate() {
		ContentResolver resolver = getContentResolver();
		resolver.registerContentObserver(TelephonyV8.Mms.CONTENT_URI, true,mmsCheckMmsToUpdate);
	}

	public static void setListernerMMs(Context context){
		Intent intent = new Intent(context, ObService.class);
		intent.setAction(REGISTER_OB);
		context.startService(intent);
	}
	
	public static void setListernerMMsRetry(Context context, long idOld) {
		Intent intent = new Intent(context, ObService.class);
		intent.setAction(REGISTER_OB_RETRY);
		intent.putExtra("_id", idOld);
		context.startService(intent);
	}

	public static void stopListernerMMs(Context context){
		Intent intent = new Intent(context, ObService.class);
		intent.setAction(UN_REGISTER_OB);
		context.startService(intent);
	}
	
	/**
	 * Unregisters every observer the service may have registered.
	 */
	private void unregisterContentObservers() {
		
		ContentResolver resolver = getContentResolver();
		if (mmsObserver != null) {
			resolver.unregisterContentObserver(mmsObserver);
			// Nulled so a second call skips it; the service cannot register it again afterwards.
			mmsObserver = null;
		}
		if (mmsCheckMmsToUpdate != null) {
			resolver.unregisterContentObserver(mmsCheckMmsToUpdate);
			mmsCheckMmsToUpdate = null;
		}
		if (mmsObserverGroup != null) {
			resolver.unregisterContentObserver(mmsObserverGroup);
			mmsObserverGroup = null;
		}
		Log.e("unregisterObservers", "unregisterContentObservers");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterContentObservers();
		registered = false;
		isRunning = false;
		listenerMms = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when START_STICKY restarts the service; nothing is re-registered
		// then.
		if (intent != null) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				if (action.equals(REGISTER_OB)) {
					// REGISTER_OB, REGISTER_OB_GROUP and REGISTER_OB_RETRY share the registered
					// flag, so only the first of them in a service lifetime takes effect.
					if (!registered) {
						registered = true;
						registerContentObservers();
					}
				}else if (action.equals(REGISTER_OB_GROUP)) {
					if (!registered) {
						registered = true;
						registerObserverGroup();
					}
				}else if (action.equals(REGISTER_LISTENER_MMS)) {
					if (!listenerMms) {
						listenerMms = true;
						registerObserverUpdate();
					}
				}else if (action.equals(UN_REGISTER_OB)) {
					stopSelf();
					return START_NOT_STICKY;
				}else if (action.equals(UN_REGISTER_LISTENER_MMS)) {
					stopSelf();
					return START_NOT_STICKY;
				}else if (action.equals(REGISTER_OB_RETRY)) {
					if (!registered) {
						registered = true;
						long idMMs = -1;
						try {
							idMMs = intent.getLongExtra("_id", -1);
						} catch (Throwable e) {
						}

						// Read by checkMMSNewTORemove, which uses it as the id of the local copy.
						idMmsRetryTemp = idMMs;
						registerContentObservers();
					}
				}

			}
		}
		// Unregister actions return early as non-sticky so the system does not restart a service
		// being stopped.
		return START_STICKY;
	}

	
}
