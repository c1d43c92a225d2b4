/*
 * Activity that picks a phone number for the group passed in the "mGroup" extra, hosting SMS-log,
 * contact and custom-number tabs in a ViewPager. A tab calls updateAndFinish with the chosen name
 * and number, and that method checks the number against the database. It may show a toast and stay
 * open, ask for confirmation, or finish. On success the result intent carries a GroupNumber under
 * "_number" with RESULT_OK, and cancelling returns RESULT_CANCELED.
 */
package com.mivavan.smsplus.ui.numberpicker;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.DepthPageTransformer;
import com.mivavan.smsplus.util.DialogUtils;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.view.TabPageIndicatorFont;

public class NumberPicker extends BaseActivity {
    static final String[] PEOPLE_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };

    private ViewPager mViewPager;
    private FragAdapter mAdapter;
    private TabPageIndicatorFont indicator;
    Group mGroup;

    final void finishWithResultCancel() {
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    /**
     * Builds the result for the current group, so mGroup must be set; contact info is loaded
     * before the object goes into the intent, so the caller receives it filled in.
     */
    final void finishWithResultOK(String number, String name) {
        GroupNumber groupNumber = new GroupNumber.Builder()
                .setGroupId(mGroup.id)
                .setNumber(number)
                .setName(name)
                .build();
        groupNumber.loadContactInfo(getBaseContext());
        Intent intent = new Intent();
        intent.putExtra("_number", groupNumber);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    private void onSafeCreate() {
        setContentView(R.layout.main_numberpicker);

        findAndSetActionBar();

        mGroup = getIntent().getParcelableExtra("mGroup");

        // Without a group nothing can be saved, so the activity closes before any tab is created.
        if (mGroup == null) {
            finish();
            return;
        }
        int color = mGroup.color;

        mAdapter = new FragAdapter(this, getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.vp_main);
        indicator = (TabPageIndicatorFont) findViewById(R.id.ti_main);

        mViewPager.setAdapter(mAdapter);
        indicator.setTypeface(getFontFact());
        indicator.setViewPager(mViewPager);
        mViewPager.setPageTransformer(true, new DepthPageTransformer());

        // When toolbar filling is on, group id 3 uses the group_background colour instead of its
        // own. The colour is then adjusted for night mode and applied to the toolbar, to the
        // status bar tint when a tint manager exists, and to the tab indicator.
        if (CONFIG.isFillToolbarColor(this)) {
            if(mGroup.id == 3L){
                color = getResources().getColor(R.color.group_background);
            }
            color = CONFIG.NIGHT_MODE.getColorInNightMode(isInNightMode,color);
            setToolbarBackground(color);
            if(mTintManager != null){
                mTintManager.setStatusBarTintColor(color);
            }
            indicator.setBackgroundColor(color);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failure while building the screen shows a generic error toast and closes the activity
        // instead of crashing.
        try{
            onSafeCreate();
        }catch(Throwable e){
            e.printStackTrace();
            Toast.makeText(this.getApplicationContext(), R.string.mk_toast_unknow_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected void updateAndFinish(final String name, final String number) {
        DbHelper dbHelper = DbHelper.getInstance(this);
        final GroupNumber groupNumber = dbHelper.getNumber(number);

        Logging.e("updateAndFinish: %s %s %s", name, number, groupNumber);
        // A group id of -1 counts as belonging to no group; a number already in this or another
        // group only triggers a toast, and the activity stays open so another number can be
        // picked.
        if (groupNumber != null
                && groupNumber.groupId != -1L) {
            if (groupNumber.groupId == mGroup.id) {
                Toast.makeText(this, R.string.mk_number_existed_in_cur_group,
                        Toast.LENGTH_SHORT).show();
            } else {
                Group group = dbHelper.getGroup(groupNumber.groupId);
                // If the other group is not found, no toast is shown.
                if (group != null) {
                    Toast.makeText(
                            this,
                            getString(R.string.mk_number_existed_in_other_group,
                                    group.label), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (mGroup.id == 2L && !CONFIG.secretConfirmed(this)) {
            // Group id 2 requires confirmation unless it was confirmed before: OK stores the
            // dontAsk choice and finishes with the number, while Cancel finishes with
            // RESULT_CANCELED.
            CONFIG.confirmToAddSecretNumber(this, getSupportFragmentManager() , new DialogUtils.OnDialogButtonClick() {
                @Override
                public void onCancelButton() {
                    finishWithResultCancel();
                }

                @Override
                public void onOKButton(boolean dontAsk) {
                    if(mGroup != null){
                        CONFIG.setSecretConfirmed(NumberPicker.this, dontAsk);
                        finishWithResultOK(number, name);
                    }else {
                        finishWithResultCancel();
                    }
                }
            });
        } else {
            finishWithResultOK(number, name);
        }

    }

}
