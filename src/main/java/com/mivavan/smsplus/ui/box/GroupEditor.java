/*
 * Lets the user edit one message group, either passed in as the "mGroup" extra or built fresh when
 * that extra is absent, and save it back through DbHelper. The notification widgets read from and
 * write straight into that same Group object through getNotifiable(), so each click changes the
 * model at once and nothing is copied back at save time. onSave runs from back, onFinish or the
 * edit menu item; it inserts or updates the group, then returns it with "is_removed" false.
 * onRemove deletes the group and returns it with "is_removed" true. In onCreate, initPopup and
 * initVibrate have to run before initNotificationMaster, because updateNotificationMaster enables
 * and disables their checkboxes.
 */
package com.mivavan.smsplus.ui.box;

import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.PersonalizedAttr;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.ui.numberlist.NumberList;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;

public class GroupEditor extends BaseActivity implements OnClickListener {

	/**
	 * Shared database helper, set once in onCreate and used by save and remove.
	 */
	protected DbHelper mDb;
	/**
	 * True when onCreate built the group itself; it picks insert over update and makes remove a
	 * plain cancel.
	 */
	protected boolean mNew;
	/**
	 * The group being edited, also the object behind getNotifiable(); every widget handler mutates
	 * it in place.
	 */
	Group mGroup;

	private CheckBox mCbLight; // Light
	private EditText mLabelEdit;
	private CheckBox mQuickReplyCb; // Quick reply Checkbox
	private CheckBox mCbInvert;  // Inverter color Checkbox
	private CheckBox mNotifVibrateCb;
	private TextView mSoundDetailText;
	private TextView mNumberListDetailText;
	private TextView mChatheadDetail;

	

	private void initDescription() {
		TextView tv = (TextView) findViewById(R.id.description);

		// Shows the same note text that initNumberList puts in the number-list detail row.
		tv.setText(mGroup.getNote(getApplicationContext()));
	}

	private void initLabel() {
		mLabelEdit = (EditText) findViewById(R.id.group_label);

		mLabelEdit.setText(mGroup.label);
	}

	private void initLight() {
		mCbLight = (CheckBox) findViewById(R.id.notif_light_cb);
		mCbLight.setChecked(getNotifiable().isLight());
		mCbLight.setOnClickListener(this);
		View parent = findViewById(R.id.notif_light_parent);
		parent.setOnClickListener(this);
	}

	private void initNumberList() {
		mNumberListDetailText = (TextView) findViewById(R.id.group_numberlist_detail);
		mNumberListDetailText.setText(mGroup.getNote(this));

		// Hidden first so the row shows only for groups that support custom numbers.
		findViewById(R.id.numberlist_layout).setVisibility(View.GONE);

		if (mGroup.isSupportCustomNumbers()) {
			findViewById(R.id.numberlist_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.numberlist_layout).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the current group to NumberList under the same "mGroup" key, with
					// request code 3.
					startActivityForResult(new Intent(GroupEditor.this, NumberList.class).putExtra("mGroup", mGroup), 3);
				}
			});

			Util.setAnalyticConfigNotification(this, "setting group", "numberlist");

		}
	}

	

	private void initVibrate() {
		mNotifVibrateCb = (CheckBox) findViewById(R.id.notif_vibrate_cb);
		mNotifVibrateCb.setChecked(getNotifiable().isNotificationVibrate());
		mNotifVibrateCb.setOnClickListener(this);
		View vs = findViewById(R.id.notif_vibrate_parent);
		vs.setOnClickListener(this);
	}

	/**
	 * A new group was never inserted, so it just cancels; an existing one is deleted by id and
	 * handed back flagged as removed so the caller can drop it.
	 */
	private void onRemove() {
		if (mNew) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			mDb.deleteGroup(mGroup.id);

			Intent data = new Intent();
			data.putExtra("mGroup", mGroup);
			data.putExtra("is_removed", true);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void onSave() {
		// The label is the one field read from its widget at save time; every other setting was
		// already written into mGroup as it changed.
		mGroup.label = mLabelEdit.getText().toString();
		if (mNew) {
			mDb.insertGroup(mGroup);
		} else {
			mDb.updateGroup(mGroup);
		}

		Intent data = new Intent();
		data.putExtra("mGroup", mGroup);
		data.putExtra("is_removed", false);
		setResult(RESULT_OK, data);
		finish();
	}

	private Switch mNotifMasterSwitch;

	private void updateChatheadView() {
		mChatheadDetail.setText((getNotifiable().isNotificationPopup()) ? R.string.on : R.string.off_text);
	}

	/**
	 * Greys out the quick reply, vibrate and sound rows when the master switch is off; the light
	 * checkbox is not touched here.
	 */
	final void updateNotificationMaster() {
		 boolean enable = getNotifiable().isNotificationMaster();

		mQuickReplyCb.setEnabled(enable);
		mNotifVibrateCb.setEnabled(enable);
		findViewById(R.id.quick_reply_parent).setEnabled(enable);
		findViewById(R.id.notif_vibrate_parent).setEnabled(enable);
		findViewById(R.id.notification_sound_parent).setEnabled(enable);
	}

	/**
	 * An empty URI shows a blank detail. The "__" marker is resolved to the device's current
	 * default notification sound before its title is looked up, and a URI with no matching
	 * Ringtone also shows blank.
	 */
	private void updateSoundDetail() {
		String soundUri = getNotifiable().soundUri;
		if (TextUtils.isEmpty(soundUri)) {
			mSoundDetailText.setText("");
		} else {
			Uri uri = Uri.parse(soundUri);
			if ("__".equals(soundUri)) {
				uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
			}
			Ringtone rt = RingtoneManager.getRingtone(this, uri);
			if (rt != null)
				mSoundDetailText.setText(rt.getTitle(this));
			else
				mSoundDetailText.setText("");
		}

	}

	/**
	 * Single accessor for the settings object, so all notification handlers act on mGroup without
	 * naming it.
	 */
	PersonalizedAttr getNotifiable() {
		return mGroup;
	}

	protected void initNotificationMaster() {
		mNotifMasterSwitch = (Switch) findViewById(R.id.notif_master_cb);
		mNotifMasterSwitch.setChecked(getNotifiable().isNotificationMaster());
		// Applied before the listener is attached, so the dependent rows start in the state stored
		// on the group.
		updateNotificationMaster();
		mNotifMasterSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getNotifiable().setNotificationMaster(isChecked);
				updateNotificationMaster();
			}
		});
	}

	protected void initPopup() {
		// A locked group hides the quick reply row, but the checkbox below is still bound so the
		// saved value stays displayed consistently.
		if (mGroup.isLocked()){
			findViewById(R.id.quick_reply_parent).setVisibility(View.GONE);
		}
		mQuickReplyCb =  (CheckBox) findViewById(R.id.quick_reply_cb);
		mChatheadDetail = (TextView)findViewById(R.id.quick_reply_detail);
		updateChatheadView();
		mQuickReplyCb.setChecked(getNotifiable().isNotificationPopup());
		mQuickReplyCb.setOnClickListener(this);	
		View vs = findViewById(R.id.quick_reply_parent);
		vs.setOnClickListener(this);
	}

	protected void initSound() {
		mSoundDetailText = (TextView) findViewById(R.id.notification_sound_detail);
		updateSoundDetail();
		findViewById(R.id.notification_sound_parent).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_sound_title));
				Uri uri = null;
				// The picker is pre-selected with the stored sound, using the same "__" handling
				// as updateSoundDetail; an empty value leaves nothing pre-selected.
				if (!TextUtils.isEmpty(getNotifiable().soundUri)) {
					uri = Uri.parse(getNotifiable().soundUri);
					if ("__".equals(getNotifiable().soundUri)) {
						uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
				startActivityForResult(intent, 8);
				
				Util.setAnalyticConfigNotification(GroupEditor.this, "setting group", "sound");
			}
		});
	

	}

	@Override
	protected boolean isRegisTerArrowBack() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
		case 8:
			// Ringtone picker
			if (resultCode == RESULT_OK) {
				// A null pick is stored as an empty string, which updateSoundDetail then shows as
				// a blank detail.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				PersonalizedAttr mNotifiable = getNotifiable();
				Logging.e("sound: %s", uri);
				if (uri != null)
					mNotifiable.soundUri = uri.toString();
				else
					mNotifiable.soundUri = "";
				updateSoundDetail();
			}
			break;
		case 6:
			if (resultCode == RESULT_OK) {
				Group group = data.getParcelableExtra("mGroup");
				// Only the four background fields are copied from the returned group, so label and
				// notification edits made here are kept.
				mGroup.backgroundType = group.backgroundType;
				mGroup.backgroundUrl = group.backgroundUrl;
				mGroup.paletteColor = group.paletteColor;
				mGroup.inverter = group.inverter;

				Util.setAnalyticConfigNotification(this, "setting group", "select background " + mGroup.backgroundType);
			}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		onSave();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notif_light_cb:
			// A click on the checkbox itself has already toggled it, so its new checked state is
			// the value to store.
			boolean enable = mCbLight.isChecked();
			getNotifiable().setLight(enable);
			
			Util.setAnalyticConfigNotification(this, "setting group", enable? "LED on": "LED off");
			break;
		case R.id.notif_light_parent:
			// A click on the parent row has not toggled the checkbox, so the stored value is the
			// inverse of what is read. Example: checked true gives setLight(false) and unchecks
			// the box.
			boolean enable2 = mCbLight.isChecked();
		
			getNotifiable().setLight(!enable2);
			mCbLight.setChecked(enable2 ? false : true);

			
			Util.setAnalyticConfigNotification(this, "setting group", enable2? "LED off": "LED on");
			break;
		case R.id.quick_reply_cb:
			boolean enable3 = mQuickReplyCb.isChecked();
			// Turning quick reply on without popup permission shows a toast and reverts the box,
			// leaving the group's popup flag unchanged.
			if(enable3 && !Util.checkShowPopupPermission(getBaseContext())){
				Toast.makeText(getBaseContext(), R.string.toast_message_permission, Toast.LENGTH_LONG).show();
				mQuickReplyCb.setChecked(false);
			}else{
				getNotifiable().setNotificationPopup(enable3);
				updateChatheadView();
			}
			break;
		case R.id.quick_reply_parent:
			boolean enable4 = mQuickReplyCb.isChecked();
			// Here enable4 false means the row is turning quick reply on, so the permission check
			// applies only in that direction; turning it off always succeeds.
			if(!enable4 && !Util.checkShowPopupPermission(getBaseContext())){
				Toast.makeText(getBaseContext(), R.string.toast_message_permission, Toast.LENGTH_LONG).show();
			}else{
				getNotifiable().setNotificationPopup(!enable4);
				mQuickReplyCb.setChecked(enable4 ? false : true);
				updateChatheadView();
			}
			Util.setAnalyticConfigNotification(this, "setting group", enable4? "quick_reply off": "quick_reply on");
			break;
			
		case R.id.notif_vibrate_cb:
			boolean enable5 = mNotifVibrateCb.isChecked();
			getNotifiable().setNotificationVibrate(enable5);
			
			Util.setAnalyticConfigNotification(this, "setting group", enable5? "vibrate on": "vibrate off");
			break;
		case R.id.notif_vibrate_parent:
			boolean enable6 = mNotifVibrateCb.isChecked();
			getNotifiable().setNotificationVibrate(!enable6);
			mNotifVibrateCb.setChecked(enable6 ? false : true);
			
			Util.setAnalyticConfigNotification(this, "setting group", enable6? "vibrate off": "vibrate on");
			break;
			
		case R.id.group_checkbox_inverter:
			boolean enable7 = mCbInvert.isChecked();
			// Inverter is stored as an int flag: 1 when checked, 0 otherwise.
			mGroup.inverter = enable7 ? 1 : 0;
			
			Util.setAnalyticConfigNotification(this, "setting group", enable7? "inverter color on": "inverter color off");
			break;
			
		case R.id.group_inverse:
			boolean enable8 = mCbInvert.isChecked();
			// Same row-inversion rule as the other parent rows: checked true stores 0 and
			// unchecks.
			mGroup.inverter = enable8 ?  0 : 1;
			mCbInvert.setChecked(enable8 ? false : true);
			
			Util.setAnalyticConfigNotification(this, "setting group", enable8? "inverter color off": "inverter color on");
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDb = DbHelper.getInstance(this);

		// An absent extra means a new group is being created.
		mGroup = getIntent().getParcelableExtra("mGroup");

		if (mGroup == null) {
			Resources r = getResources();
			int defaultGroupColor = r.getColor(R.color.BG);
			// New groups get type 10, the BG color from resources and flags 264.
			mGroup = new Group.Builder()
			.setType(10)
			.setColor(defaultGroupColor)
			.setFlags(264)
			.build();

			mNew = true;
			setTitle(R.string.new_group);
		} else {
			mNew = false;
			setTitle(mGroup.label);
		}
		
		
		setContentView(R.layout.hidden_group);
		findAndSetActionBar();
		
		initDescription();
		initLabel();
		
		initNumberList();
	
		// Groups of type 2 hide the whole notification section, so none of the notification
		// widgets are initialised for them.
		if (mGroup.type == 2) {
			findViewById(R.id.notification_container).setVisibility(View.GONE);
		} else {
			initPopup();
			initSound();
			initVibrate();
			initNotificationMaster();
			initLight();
		
		}
		mSmsHelper = SmsHelperFactory.get(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hidden_group_error, menu);

		// The edit item is always hidden, so in practice saving happens through back or onFinish.
		menu.findItem(R.id.item_edit).setVisible(false);

		// The delete item is hidden for groups that report they cannot be removed.
		if (mGroup.isNotRemovable()) {
			MenuItem mnRemove = menu.findItem(R.id.item_delete);
			mnRemove.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private SmsHelper mSmsHelper;
	

	@Override
	public void onFinish() {
		onSave();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_edit:
			onSave();
			break;
		case R.id.item_delete:
			onRemove();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
