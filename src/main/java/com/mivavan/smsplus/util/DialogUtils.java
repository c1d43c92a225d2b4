/*
 * Builds alert dialogs inside fragments, in a framework and a support-library form, from a title,
 * a message, two button labels and a listener. Each factory method packs its arguments into a
 * positional Object array on a new fragment, and onCreateDialog later unpacks that array by index,
 * so the packing order and the casts must stay in step. The plain fragments share createDialog.
 * The checkbox fragment builds its own dialog and reports the box state through
 * OnDialogButtonClick. Callers still have to show the returned fragment through a FragmentManager.
 */
package com.mivavan.smsplus.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;

public class DialogUtils {

    /**
     * Returns a framework fragment that is not yet shown; the dialog itself is built only when the
     * fragment is shown and onCreateDialog runs.
     */
    public static DialogFragment getFragmentDialog(final String title, final String msg,
                                                   final String posText, final String nevText, final DialogInterface.OnClickListener clickListener) {
        PlainDialog f = new PlainDialog();
        // The order is title, message, positive text, negative text, listener, which createDialog
        // reads back as indices 0 to 4.
        f.args = new Object[]{title, msg, posText, nevText, clickListener};
        return f;
    }

    /**
     * A fragment must be a public static class to be added, so the arguments are held in a field
     * of this class rather than captured by an anonymous subclass.
     */
    public static class PlainDialog extends DialogFragment {
        /**
         * Positional arguments written by getFragmentDialog; nothing in this class saves them into
         * a Bundle.
         */
        Object[] args;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A copy that the system recreates has lost its texts and listener, so it closes
            // without acting.
            if (args == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return createDialog(getActivity(), args);
        }
    }

    /**
     * Works like PlainDialog, but for the support-library fragment manager;
     * getSupportFragmentDialog fills its args in the same order.
     */
    public static class SupportPlainDialog extends android.support.v4.app.DialogFragment {
        Object[] args;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A copy that the system recreates has lost its texts and listener, so it closes
            // without acting.
            if (args == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return createDialog(getActivity(), args);
        }
    }

    /**
     * Each part is applied only when its string is non-empty, so null or "" skips that title,
     * message or button, and with both button texts empty the dialog has no buttons. One listener
     * serves both buttons, and its int argument (BUTTON_POSITIVE or BUTTON_NEGATIVE) tells which
     * one was pressed.
     */
    static Dialog createDialog(android.content.Context context, Object[] args) {
        String title = (String) args[0], msg = (String) args[1], posText = (String) args[2], nevText = (String) args[3];
        DialogInterface.OnClickListener clickListener = (DialogInterface.OnClickListener) args[4];
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        if (!TextUtils.isEmpty(msg)) {
            dialog.setMessage(msg);
        }

        if (!TextUtils.isEmpty(posText)) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, posText, clickListener);
        }

        if (!TextUtils.isEmpty(nevText)) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, nevText, clickListener);
        }

        return dialog;
    }


    public static android.support.v4.app.DialogFragment getSupportFragmentDialog(final String title, final String msg,
                                                                                 final String posText, final String nevText, final DialogInterface.OnClickListener clickListener) {
        SupportPlainDialog f = new SupportPlainDialog();
        f.args = new Object[]{title, msg, posText, nevText, clickListener};
        return f;
    }

    public static android.support.v4.app.DialogFragment getSupportFragmentDialogWithCheckbox(final String title, final String msg,
                                                                                             final String posText, final String nevText, final String cbText, final OnDialogButtonClick clickListener) {
        SupportCheckboxDialog f = new SupportCheckboxDialog();
        // This array has six slots, with the checkbox label at index 4 and the listener at index
        // 5. createDialog would cast the label as a listener, which is why SupportCheckboxDialog
        // builds its own dialog.
        f.args = new Object[]{title, msg, posText, nevText, cbText, clickListener};
        return f;
    }

    /**
     * A SupportPlainDialog with a checkbox, so it holds its parts, and closes when recreated, in
     * the same way.
     */
    public static class SupportCheckboxDialog extends SupportPlainDialog {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = (String) args[0], msg = (String) args[1], posText = (String) args[2], nevText = (String) args[3], cbText = (String) args[4];
            final OnDialogButtonClick clickListener = (OnDialogButtonClick) args[5];

            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            // The checkbox is the dialog's whole custom view, and its label is set even when
            // cbText is empty.
            final CheckBox box = new CheckBox(getActivity());
            box.setText(cbText);

            b.setView(box);
            AlertDialog dialog = b.create();

            if (!TextUtils.isEmpty(title)) {
                dialog.setTitle(title);
            }

            if (!TextUtils.isEmpty(msg)) {
                dialog.setMessage(msg);
            }

            if (!TextUtils.isEmpty(posText)) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, posText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dismisses first, then reports whether the box was ticked; with a null
                        // listener the button only closes the dialog.
                        dialogInterface.dismiss();
                        if (clickListener != null) {
                            clickListener.onOKButton(box.isChecked());
                        }
                    }
                });
            }

            if (!TextUtils.isEmpty(nevText)) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, nevText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The negative button reports only the cancel, with no checkbox state.
                        dialogInterface.dismiss();
                        if (clickListener != null) {
                            clickListener.onCancelButton();
                        }
                    }
                });
            }

            return dialog;
        }
    }

    /**
     * Callback for SupportCheckboxDialog: onOKButton gets the checkbox state at the moment the
     * positive button was pressed.
     */
    public interface OnDialogButtonClick {

        void onCancelButton();

        void onOKButton(boolean checkBoxChecked);
    }
}
