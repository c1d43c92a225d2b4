/*
 * Stand-in for the lock-pattern library's LockPatternActivity, which is not served. With
 * ACTION_CREATE_PATTERN the user draws a pattern of at least four dots twice; it is stored
 * (Settings.Security) when auto-save is on and returned in EXTRA_PATTERN with RESULT_OK. With
 * ACTION_COMPARE_PATTERN the drawn pattern must match the stored one to return RESULT_OK; back
 * returns RESULT_CANCELED.
 */
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibison.android.lockpattern.util.Settings;
import com.haibison.android.lockpattern.widget.LockPatternUtils;
import com.haibison.android.lockpattern.widget.LockPatternView;

import java.util.Arrays;
import java.util.List;

public class LockPatternActivity extends Activity implements LockPatternView.OnPatternListener {

    public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".create_pattern";
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
    public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".pattern";

    /**
     * Fixed at four dots; the library reads this minimum from its display settings, where it can
     * be changed.
     */
    private static final int MIN_CELLS = 4;

    private TextView mInfo;
    private LockPatternView mPatternView;
    private char[] mFirstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        mInfo = new TextView(this);
        mInfo.setGravity(Gravity.CENTER);
        mInfo.setPadding(0, 48, 0, 48);
        root.addView(mInfo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPatternView = new LockPatternView(this);
        int size = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 4 / 5;
        root.addView(mPatternView, new LinearLayout.LayoutParams(size, size));
        mPatternView.setOnPatternListener(this);
        setContentView(root);
        mInfo.setText(isCreate() ? "Draw an unlock pattern" : "Draw your unlock pattern");
    }

    private boolean isCreate() {
        return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        char[] sha1 = LockPatternUtils.patternToSha1(pattern).toCharArray();
        if (isCreate()) {
            if (mFirstPattern == null) {
                if (pattern.size() < MIN_CELLS) {
                    wrong("Connect at least " + MIN_CELLS + " dots");
                    return;
                }
                mFirstPattern = sha1;
                mPatternView.clearPattern();
                mInfo.setText("Draw the pattern again to confirm");
            } else if (Arrays.equals(mFirstPattern, sha1)) {
                if (Settings.Security.isAutoSavePattern(this)) {
                    Settings.Security.setPattern(this, sha1);
                }
                // A matching second draw finishes at once; the library instead waits for the user
                // to press its Confirm button.
                finishWith(sha1);
            } else {
                mFirstPattern = null;
                wrong("Patterns differ, draw a new pattern");
            }
        } else if (Arrays.equals(Settings.Security.getPattern(this), sha1)) {
            finishWith(sha1);
        } else {
            // Retries are unlimited here; the library counts failed attempts and finishes with
            // RESULT_FAILED after the maximum.
            wrong("Wrong pattern, try again");
        }
    }

    private void wrong(String message) {
        mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        mInfo.setText(message);
    }

    private void finishWith(char[] pattern) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
        finish();
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }
}
