/*
 * Wraps background work for a GroupFragment in a non-cancelable wait dialog. Whether the work
 * finishes or is cancelled, it closes the dialog, reloads the fragment's conversation list and
 * ends its action mode. doInBackground here does nothing and returns null, so callers subclass it
 * to supply the work, as GroupFragment's notification toggle does.
 */
package com.mivavan.smsplus.ui.box;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.mivavan.smsplus.R;

class ActionModeAsync extends AsyncTask {
    final GroupFragment fragment;
    private ProgressDialog progressDialog;

    ActionModeAsync(GroupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return null;
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        fragment.refreshItemConv();
        fragment.releaseActionMode();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object o) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        fragment.refreshItemConv();
        fragment.releaseActionMode();
        super.onPostExecute(o);
    }

    @Override
    protected void onPreExecute() {
        // The fragment must be attached here, because getActivity() supplies the dialog's context.
        progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setMessage(fragment.getString(R.string.TXT_PROCESS_WAIT));
        progressDialog.show();
        progressDialog.setCancelable(false);
        super.onPreExecute();
    }
}
