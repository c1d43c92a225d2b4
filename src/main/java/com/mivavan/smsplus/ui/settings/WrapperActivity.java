/*
 * Acts as the single host activity for each settings sub-page. Callers pass an integer under the
 * "f" extra, and onCreate turns it into a titled fragment placed in R.id.content. The index is
 * kept in mFragment so onCreateDialog can route dialogs to the backup fragment. While resumed, the
 * activity listens to the default shared preferences and relaunches the main screen when the
 * language key changes.
 */
package com.mivavan.smsplus.ui.settings;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.backup.activity.BackUpFragment;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.util.CONFIG;

public class WrapperActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Fragment index read from the "f" extra, 0 when absent; indices 5 to 11 all hold a
     * BackUpFragment, which onCreateDialog relies on.
     */
    private int mFragment = 0;

    /**
     * Sets the activity title, then replaces whatever fragment sits in R.id.content with the given
     * one.
     */
    private void addFragment(int titleRes, Fragment fragment) {
        setTitle(titleRes);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content, fragment);
        // commitAllowingStateLoss does not throw if the activity's state has already been saved,
        // at the cost of the change possibly being lost on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * Starts MainActivity with CLEAR_TOP, which finishes any activities above an existing
     * MainActivity in the task, and with NEW_TASK, which allows starting from a non-activity
     * context; extras are copied only when non-null.
     */
    public static void relaunch(Context context, Bundle extras, boolean newTask) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (null != extras) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /**
     * The index set here is read back in onCreate; see that switch for the page each value opens.
     */
    public static void start(Context context, int fragmentIdx) {
        context.startActivity(new Intent(context, WrapperActivity.class).putExtra("f", fragmentIdx));
    }

    @Override
    protected boolean isRegisTerArrowBack() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final boolean isInNightMode = CONFIG.NIGHT_MODE.isInNightMode(this);
        final int themeId = CONFIG.isFillToolbarColor(this) ?
                isInNightMode ? R.style.SettingActivity_Night_NormalToolbar
                        : R.style.SettingActivity_Normal_NormalToolbar
                : isInNightMode ? R.style.SettingActivity_Night_FillToolbar
                : R.style.SettingActivity_Normal_FillToolbar;
        setTheme(themeId);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frm_message_main);
        findAndSetActionBar();
        // An index outside 0 to 11 matches no case, so no fragment is added and the content area
        // stays empty.
        mFragment = getIntent().getIntExtra("f", 0);

        switch (mFragment) {
            case 0:
                addFragment(R.string.pref_category_app, AppSettingFragment
                        .newInstance(R.string.pref_category_app,
                                R.xml.pref_app));
                break;

            case 1:
                addFragment(R.string.pref_category_mms, MMSSettingFragment
                        .newInstance(R.string.pref_category_mms,
                                R.xml.pref_mms));
                break;
            case 2:
                addFragment(R.string.pref_category_privacy,
                        SecuritySettingFragment
                                .newInstance(R.string.pref_category_privacy,
                                        R.xml.pref_privacy));
                break;

            case 3:
                // Indices 3 and 4 use BaseSettingFragment directly, differing only in title and
                // preference XML.
                addFragment(R.string.settings_dual_sim,
                        BaseSettingFragment
                                .newInstance(R.string.settings_dual_sim,
                                        R.xml.pref_dual_sim));
                break;

            case 4:
                addFragment(R.string.pref_category_information,
                        BaseSettingFragment
                                .newInstance(R.string.pref_category_information,
                                        R.xml.pref_information));
                break;

            /*Backup fragment*/
            case 5:
                addFragment(R.string.backups, BackUpFragment
                        .newInstance(R.string.backups,
                                R.xml.pref_backup_and_restore));
                break;
            case 6:
                addFragment(R.string.backup,
                        BackUpFragment.newInstance(R.string.backup,
                                R.xml.backup_fragment));
                break;
            case 7:
                addFragment(R.string.restore,
                        BackUpFragment.newInstance(R.string.restore,
                                R.xml.restore_fragment));
                break;
            case 8:
                addFragment(R.string.title_beta_backup, BackUpFragment.newInstance(
                        R.string.title_beta_backup, R.xml.pref_beta_backup_fragment));
                break;
            case 9:
                addFragment(R.string.title_beta_restore, BackUpFragment.newInstance(
                        R.string.title_beta_restore, R.xml.pref_beta_restore_fragment));
                break;
            case 10:
                addFragment(R.string.manage_backup, BackUpFragment.newInstance(
                        R.string.manage_backup, R.xml.pref_manage_backup));
                break;
            case 11:
                addFragment(R.string.iwant_to, BackUpFragment.newInstance(
                        R.string.iwant_to, R.xml.pref_i_want_to));
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // For backup pages the dialog is built by the fragment in R.id.content, cast to
        // BackUpFragment; the cast holds because every index from 5 to 11 adds one.
        if (mFragment >= 5) {
            final BackUpFragment fragment = (BackUpFragment) getFragmentManager().findFragmentById(R.id.content);
            return fragment.onCreateDialog(id);
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so language changes are only
        // acted on while this screen is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A language change restarts the main screen and passes along this activity's own extras,
        // including "f".
        if ("language".equals(key)) {
            relaunch(this, getIntent().getExtras(), true);
        }
    }
}
