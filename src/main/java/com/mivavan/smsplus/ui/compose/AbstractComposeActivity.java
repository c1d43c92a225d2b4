/*
 * Hosts the attachment and input actions of a compose view, reached through the Composable
 * callbacks. Each callback first stores the calling ComposeView in mComposeView. It then either
 * launches a picker for a result, requests a runtime permission, or shows a dialog.
 * onRequestPermissionsResult retries the matching launcher once the permission is granted.
 * onActivityResult sends each result, by request code, back into the stored view, and usually ends
 * with clearLoading. Camera capture depends on createImageFile having set mCurrentPhotoPath before
 * the camera starts. The gallery branch resets that path, and can also overwrite it.
 */
package com.mivavan.smsplus.ui.compose;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.ui.conv.SlidingActivity;
import com.mivavan.smsplus.ui.conv.TextPuzzleActivity;
import com.mivavan.smsplus.ui.dialog.DialogPickTime;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.PermissionUtil;
import com.mivavan.smsplus.util.Util;
import com.mivavan.smsplus.view.ComposeView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AbstractComposeActivity extends SlidingActivity implements Composable {
    public Group mGroup;

    /**
     * Compose view that made the latest request. Every Composable entry point stores it before
     * launching anything, and the result handlers and dialogs write back into it. It stays null
     * until one of those entry points runs.
     */
    ComposeView mComposeView;

    /**
     * Absolute path of the image file behind the current attachment. createImageFile sets it for
     * the camera. The gallery branch clears it, then fills it only when a local copy is saved.
     */
    String mCurrentPhotoPath;

    /**
     * Fallback source for the compose view, used by the camera result branch when none is stored.
     * It returns null in this class, so a compose view only comes from here when a subclass
     * overrides it.
     */
    public ComposeView getCompose() {
        return null;
    }

    /**
     * Ends the stored view's loading state with the given outcome. It does nothing when no compose
     * view has been stored yet.
     */
    final void clearLoading(boolean success) {
        if (mComposeView != null)
            mComposeView.clearLoading(success);
    }

    /**
     * The name prefix is "JPEG_", then the current time in yyyyMMdd_HHmmss form, then an
     * underscore. createTempFile adds a unique part and the .png suffix. An IOException escapes
     * only when the cache fallback fails as well.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "JPEG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
                + "_";
        File albumF = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = null;
        // Any failure in the public pictures folder is swallowed, leaving image null so the cache
        // directory is tried next.
        try {
            image = File.createTempFile(imageFileName, ".png", albumF);
        } catch (Throwable t) {
        }

        // fall back to the app's external cache when the public pictures folder fails
        if (image == null) {
            image = File
                    .createTempFile(imageFileName, ".png", getExternalCacheDir());
        }
        // The path is recorded before returning because the camera result branch decodes from this
        // field, not from the result intent.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) { // camera
            // If no compose view is stored, getCompose() is tried before the capture is handled.
            if (mComposeView == null)
                mComposeView = getCompose();
            if (resultCode == Activity.RESULT_OK) {
                // Decodes the captured file off the main thread. onPreExecute puts the file path
                // in as the attachment data first, so the path is in place before the bitmap
                // arrives.
                new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected void onPreExecute() {
                        if (mComposeView == null)
                            return;
                        mComposeView.setAttachmentData(mCurrentPhotoPath,
                                "image/*");
                        mComposeView.setAttachmentData(mCurrentPhotoPath,
                                "image/*");
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // Decodes from the path set in createImageFile; a null bitmap means the
                        // file could not be decoded.
                        return BitmapUtil.decodeBitmapFromFile(getApplicationContext(),
                                mCurrentPhotoPath);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        if (result == null) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.error_load_bitmap, Toast.LENGTH_SHORT).show();
                        } else {
                            if (mComposeView != null) {
                                mComposeView.setAttachmentBitmap(result);
                                mComposeView.setAttachmentThumb(result);
                            }
                        }
                        // Loading is cleared as a success even when decoding failed; the toast
                        // above reports that failure instead.
                        if (mComposeView != null) {
                            mComposeView.clearLoading(true);
                        }
                    }

                }.execute();
            } else {
                clearLoading(false);
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                // On success the picked image arrives as a content Uri in the result intent.
                final Uri imageUri = data.getData();
                // a path left over from an earlier capture must not replace the picked image
                mCurrentPhotoPath = null;
                // Loads and scales the picked image in the background, then attaches it on the
                // main thread.
                new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bm = Util.getAttachScaleBitmap(
                                            getApplicationContext(), imageUri, true);
                        // When the view's group is saved to the database or the view is in
                        // scheduler mode, the scaled bitmap is written to a file. That file's
                        // path, set on the worker thread, is read afterwards by onPostExecute on
                        // the main thread.
                        if (mComposeView != null && bm != null) {
                            // stored or scheduled messages need a local copy of the image
                            if (mComposeView.group.isSaveToDb()
                                    || mComposeView.mScheduler) {
                                mCurrentPhotoPath = BitmapUtil.saveBitmap(bm);
                            }
                        }
                        return bm;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bm) {
                        if (bm == null) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.error_load_bitmap, Toast.LENGTH_SHORT).show();
                        } else {
                            if (mComposeView != null) {
                                // A saved local path wins over the Uri. When nothing was saved,
                                // the Uri string itself becomes the attachment data, with type
                                // image/JPEG.
                                mComposeView.setAttachmentData(
                                        TextUtils.isEmpty(mCurrentPhotoPath) ? imageUri
                                                                .toString() : mCurrentPhotoPath,
                                        "image/JPEG");
                                mComposeView.setAttachmentBitmap(bm);
                                mComposeView.setAttachmentThumb(bm);
                            }
                        }
                        // Called for both outcomes, so loading ends as a success even when the
                        // bitmap failed to load.
                        clearLoading(true);
                    }

                }.execute();
            } else {
                clearLoading(false);
            }
        } else if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                // Both contact queries run on the main thread before loading is cleared.
                onContactPicked(data);
                clearLoading(true);
            } else {
                clearLoading(false);
            }
        } else if (requestCode == 14) {
            if (resultCode == Activity.RESULT_OK) {
                onLocationPicked(data);
                clearLoading(true);
            } else {
                clearLoading(false);
            }
        } else if (requestCode == 15) {
            // If reading the puzzle result throws, the throwable is dropped and neither
            // clearLoading call runs.
            try {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    onTextPuzzlePicked(data);
                    clearLoading(true);
                } else {
                    clearLoading(false);
                }
            } catch (Throwable t) {
            }
        } else if (requestCode == 16) {
            // OK stores Integer.MAX_VALUE and shows the frequent emoji; any other result stores
            // Integer.MIN_VALUE. These are the same two values the askShowFrequentEmoji buttons
            // store.
            if (resultCode == Activity.RESULT_OK) {
                CONFIG.setFrequentRecentEmoji(this, Integer.MAX_VALUE);
                if (mComposeView != null) {
                    mComposeView.showFrequentEmoji();
                }
            } else {
                CONFIG.setFrequentRecentEmoji(this, Integer.MIN_VALUE);
            }
        }
    }

    /**
     * Works in two steps. First it resolves the picked contact Uri to a lookup key and a display
     * name. Then it reads that contact's phone and email rows from the Data table, turning each
     * row into a "label: value" line. With zero or one line, the name and its lines go straight
     * into the composing text; with two or more lines, a multi-choice dialog lets the user pick.
     */
    private void onContactPicked(Intent data) {
        final ArrayList<String> details = new ArrayList<String>();
        String data1 = null;
        String data2 = null;
        Uri uri = data.getData();
        if (uri != null) {
            Cursor c = null;
            // A failing query is swallowed and leaves c null, so the method ends without changing
            // anything.
            try {
                c = getContentResolver().query(
                        uri,
                        new String[] {
                                     ContactsContract.Contacts.LOOKUP_KEY,
                                     ContactsContract.Contacts.DISPLAY_NAME
                        }, null, null, null);
            } catch (Throwable t) {
            }
            // An empty cursor is closed here; a cursor with a row is closed right after its two
            // columns are read. Either way it is closed before the second query reuses c.
            boolean found = c != null && c.moveToFirst();
            if (c != null && !found)
                DbHelper.tryClose(c);
            if (found) {
                final String lookupKey = c.getString(c
                        .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                final String displayName = c.getString(c
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                DbHelper.tryClose(c);
                // Keeps only this contact's rows whose MIME type is either the email or the phone
                // item type.
                String selection = ContactsContract.Data.LOOKUP_KEY
                        + " = ? AND " + "(" + ContactsContract.Data.MIMETYPE
                        + " =  ? OR " + ContactsContract.Data.MIMETYPE
                        + " = ? )";
                String[] selectionArgs = new String[] {
                                                 lookupKey,
                                                 ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                                 ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                };
                // Phone rows come before email rows, because the phone item type string sorts
                // after the email one and the order is descending.
                String sortOrder = ContactsContract.Data.MIMETYPE + " DESC ";
                String[] projection = new String[] { ContactsContract.Data.DATA1,
                                                     ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA2 };
                c = getContentResolver()
                        .query(ContactsContract.Data.CONTENT_URI,
                                projection, selection, selectionArgs,
                                sortOrder);
                if (c != null && c.moveToFirst()) {
                    do {
                        String mime = c
                                .getString(c
                                        .getColumnIndex(ContactsContract.Data.MIMETYPE));
                        String value = c
                                .getString(c
                                        .getColumnIndex(ContactsContract.Data.DATA1));
                        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                .equals(mime)) {
                            // DATA2 holds the phone type code. getTypeLabelResource maps it to a
                            // localized label such as Mobile, which gives lines like "Mobile:
                            // <number>".
                            int type = c
                                    .getInt(c
                                            .getColumnIndex(ContactsContract.Data.DATA2));
                            int label = ContactsContract.CommonDataKinds.Phone
                                    .getTypeLabelResource(type);
                            data1 = getApplicationContext().getString(label);
                            details.add(data1 + ": " + value);
                        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                                .equals(mime)) {
                            // Email rows use the fixed label "Email" rather than a type lookup.
                            data2 = "Email";
                            details.add(data2 + ": " + value);
                        }
                    } while (c.moveToNext());
                }
                DbHelper.tryClose(c);
                // For example, a contact with one phone number appends "Name\nMobile: <number>"
                // directly. A contact with a phone and an email has two lines, so the chooser
                // opens.
                if (details.size() < 2) {
                    StringBuilder detailBuilder = new StringBuilder(displayName);
                    for (String detail : details)
                        detailBuilder.append("\n" + detail);
                    if (mComposeView != null)
                        mComposeView.appendComposingText(detailBuilder
                                .toString());
                } else {
                    if (mComposeView != null)
                        Util.hiddenKeyBoard(mComposeView);
                    showContactInfoDialog(displayName, details,
                            new DialogInterface.OnClickListener() {
                                @SuppressWarnings("deprecation")
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // BUTTON2 has the same value as BUTTON_NEGATIVE, so Cancel
                                    // only dismisses the dialog.
                                    if (which == android.app.AlertDialog.BUTTON2) {
                                        dialog.dismiss();
                                    } else {

                                        StringBuilder detailBuilder = new StringBuilder(
                                                displayName);

                                        // Checked positions are read from the dialog's list at the
                                        // moment OK is pressed. Entries whose value is false are
                                        // skipped, and each key indexes details in display order.
                                        // With nothing checked, only the display name is appended.
                                        SparseBooleanArray arr = ((AlertDialog) dialog).getListView()
                                                .getCheckedItemPositions();
                                        int size = arr.size();
                                        for (int i = 0; i < size; i++) {
                                            if (arr.valueAt(i)) {
                                                int pos = arr.keyAt(i);
                                                detailBuilder
                                                        .append("\n"
                                                                + details.get(pos));
                                            }
                                        }
                                        if (mComposeView != null)
                                            mComposeView
                                                    .appendComposingText(detailBuilder
                                                            .toString());
                                        dialog.dismiss();
                                    }
                                }
                            });
                }
            }
        }
    }

    private void onLocationPicked(Intent data) {
        // Appends the ADDRESS extra returned by LocationPicker; a missing or empty value appends
        // nothing.
        String location = data.getStringExtra("ADDRESS");
        if (!TextUtils.isEmpty(location))
            mComposeView.appendComposingText(location);
    }

    private void onPickContactInternal() {
        // Opens the system contact picker; the picked contact Uri comes back to onActivityResult
        // under code 12.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        Util.startSafeActivityForResult(this, intent,
                12);
        Util.setAnalyticAttactment(this, "onPickContact");
    }

    private void onPickLocInternal() {
        Intent intent = new Intent(this, LocationPicker.class);
        Util.startSafeActivityForResult(this, intent,
                14);
        Util.setAnalyticAttactment(this, "onPickLocation");
    }

    private void onPickPhotInternal() {
        // Lets any app that offers images through GET_CONTENT return one; the result comes back
        // under code 11.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Util.startSafeActivityForResult(this, intent,
                11);
        Util.setAnalyticAttactment(this, "onPickPhoto");
    }

    private void onStartCameraInternal() {
        // The camera is launched only if an app can handle capture and the output file was
        // created. The file Uri goes in EXTRA_OUTPUT so the camera writes to the path held in
        // mCurrentPhotoPath. The analytics event is recorded even when nothing is launched.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            if (photoFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                Util.startSafeActivityForResult(this, intent,
                        10);
            }
        }
        Util.setAnalyticAttactment(this, "onStartCamera");
    }

    private void onTextPuzzlePicked(Intent data) {
        // Appends the "_text" extra returned by the text puzzle screen, when it is non-empty.
        String text = data.getStringExtra("_text");
        if (!TextUtils.isEmpty(text))
            mComposeView.appendComposingText(text);

    }

    /**
     * Wraps an AlertDialog in a DialogFragment whose list starts with nothing checked and has no
     * per-item listener. One listener serves both buttons and tells them apart by which. The
     * dialog is shown only while the activity is not finishing.
     */
    private void showContactInfoDialog(final String name,
            final ArrayList<String> details, final DialogInterface.OnClickListener listener) {
        if (AbstractComposeActivity.this == null)
            return;

        DialogFragment dlg = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AbstractComposeActivity.this);
                builder.setMultiChoiceItems(
                        details.toArray(new CharSequence[details.size()]), null, null);
                AlertDialog dialog = builder.create();
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel), listener);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(android.R.string.ok), listener);
                dialog.setTitle(name);
                return dialog;
            }

        };
        dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.DarkDialog);
        if (!isFinishing())
            dlg.show(getFragmentManager(), null);
    }

    @Override
    public void onPickContact(ComposeView composeView) {
        this.mComposeView = composeView;
        if (PermissionUtil.isPermissionGrant(
                this, Manifest.permission.READ_CONTACTS)) {
            onPickContactInternal();
        } else {
            PermissionUtil.requestGrantPermission(this,
                    36,
                    Manifest.permission.READ_CONTACTS);
        }
    }

    @Override
    public void onPickLocation(ComposeView composeView) {
        this.mComposeView = composeView;
        if (PermissionUtil.isPermissionGrant(
                this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            onPickLocInternal();
        } else {
            PermissionUtil.requestGrantPermission(this,
                    37,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onPickPhoto(ComposeView composeView) {
        this.mComposeView = composeView;
        if (PermissionUtil.isPermissionGrant(
                this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            onPickPhotInternal();
        } else {
            PermissionUtil.requestGrantPermission(this,
                    38,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onPickTextPuzzle(ComposeView composeView) {
        this.mComposeView = composeView;
        Intent intent = new Intent(this, TextPuzzleActivity.class).putExtra(
                "EXTRA_EDIT", false);
        startActivityForResult(intent, 15);
        Util.setAnalyticAttactment(this, "onPickTextPuzzle");
    }

    @Override
    public void onPickTimeSchecduler(ComposeView composeView) {
		Util.hiddenKeyBoard(mComposeView);
        this.mComposeView = composeView;
        Dialog dlg = new DialogPickTime(this, new DialogPickTime.CallBack() {
            @Override
            public void callBackOk(long time) {
                if (mComposeView != null) {
                    mComposeView.setTimeScheduler(time);
                    mComposeView.clearLoading(true);
                }
            }

            @Override
            public void callBackCancle() {
                clearLoading(false);
            }
        }, mComposeView.getTimeScheduler()).create();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                clearLoading(false);
            }
        });
        dlg.show();
        Util.setAnalyticAttactment(this, "onPickTimeScheduler");
    }

    @Override
    public void onStartCamera(ComposeView composeView) {
        this.mComposeView = composeView;
        if (PermissionUtil.isPermissionGrant(
                this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            onStartCameraInternal();
        } else {
            PermissionUtil.requestGrantPermission(this,
                    39,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 38: {
                if (PermissionUtil.isPermissionGrant(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    onPickPhotInternal();
                }
                break;
            }

            case 36: {
                if (PermissionUtil.isPermissionGrant(
                        this, Manifest.permission.READ_CONTACTS)) {
                    onPickContactInternal();
                }
                break;
            }

            case 37: {
                if (PermissionUtil.isPermissionGrant(
                        this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    onPickLocInternal();
                }
                break;
            }

            case 39: {
                if (PermissionUtil.isPermissionGrant(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    onStartCameraInternal();
                }
                break;
            }
        }
    }

    @Override
    protected void onSliding(float percentOpen, float percentClose) {
        if (mTintManager != null)
            mTintManager.setStatusBarAlpha(1 - percentClose + 0.2f);
        super.onSliding(percentOpen, percentClose);
    }

    @Override
    public void onShowAskFrequentEmoji(ComposeView composeView) {
        this.mComposeView = composeView;
        Util.hiddenKeyBoard(mComposeView);
        askShowFrequentEmoji();
    }

    /**
     * The prompt cannot be closed by back or by an outside touch, so only a button ends it. Cancel
     * stores Integer.MIN_VALUE. OK stores Integer.MAX_VALUE and shows the frequent emoji.
     * getActivity() is null-checked before the setting is written.
     */
    private void askShowFrequentEmoji() {
        DialogFragment f = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Use the Builder class for convenient
                // dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(AbstractComposeActivity.this);
                builder.setTitle(R.string.atm_show_frequent_emoji);
                builder.setMessage(R.string.atm_show_frequent_emoji_desc);
                AlertDialog dialog = builder.create();
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int w) {
                        Activity a = getActivity();
                        if (a != null)
                            CONFIG.setFrequentRecentEmoji(a, Integer.MIN_VALUE);
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int w) {
                        try {
                            Activity a = getActivity();
                            if (a != null)
                                CONFIG.setFrequentRecentEmoji(a, Integer.MAX_VALUE);
                            if (mComposeView != null)
                                mComposeView.showFrequentEmoji();
                        } catch (Throwable t) {

                        }
                    }
                });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }
        };
        f.setStyle(DialogFragment.STYLE_NORMAL, R.style.DarkDialog);
        if (!isFinishing())
            f.show(getFragmentManager(), null);
    }
}
