/*
 * Hosts the privacy preference screen and keeps its screen-lock checkbox consistent with whether a
 * lock pattern exists. Turning the box on with no saved pattern launches pattern creation. The
 * result comes back through onActivityResult, which either confirms with a toast or unchecks the
 * box.
 */
package com.mivavan.smsplus.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.haibison.android.lockpattern.util.Settings;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.CONFIG;

public class SecuritySettingFragment extends BaseSettingFragment implements Preference.OnPreferenceChangeListener{
    private CheckBoxPreference cbPattern;
    private Preference prePattern;

    /**
     * Title and XML resource ids go into the argument bundle under "title" and "resId", which
     * Android restores when it re-creates the fragment.
     */
    public static SecuritySettingFragment newInstance(int title, int resource){
        SecuritySettingFragment f = new SecuritySettingFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("title", title);
        arguments.putInt("resId", resource);
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 17 is handled; a cancelled or failed pattern creation unchecks the box
        // so the lock is not left on without a pattern.
        switch (requestCode) {
            case 17 :
                if(resultCode == Activity.RESULT_OK){
                    Toast.makeText(getActivity(), R.string.pattern_created, Toast.LENGTH_LONG).show();
                } else{
                    cbPattern.setChecked(false);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys must exist in the loaded preference XML, and the lock key must be a
        // CheckBoxPreference, or these lines throw.
        cbPattern = (CheckBoxPreference) findPreference(getString(R.string.pref_screen_lock));
        prePattern = findPreference(getString(R.string.pk_pattern_edt));
        prePattern.setOnPreferenceClickListener(this);
        cbPattern.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Returning true lets the checkbox store its new value at once, before pattern creation
        // finishes, and any other key is rejected with false.
        if(key.equals(getString(R.string.pref_screen_lock))){
            // Ask for a pattern when the lock is turned on and none has been created yet
            if(((Boolean) newValue).booleanValue() && !Settings.Security.hasPattern(getActivity())){
                CONFIG.startCreatePattern(this);
            }
        } else{
            return false;
        }
        return true;
    }
}
