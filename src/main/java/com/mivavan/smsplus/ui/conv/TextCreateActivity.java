/*
 * Dialog-styled screen for adding or editing one text template. A "_text" extra prefills the
 * editor and switches the title from "add" to "edit template". OK returns the edited text under
 * "_text" with `RESULT_OK`; cancel returns `RESULT_CANCELED` with no data. The add icon offers
 * three placeholder tokens, which are inserted at the cursor.
 */
package com.mivavan.smsplus.ui.conv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.util.BitmapUtil;

public class TextCreateActivity extends BaseActivity {

	private String textTemplate;
	EditText edittext;

	@Override
	protected boolean isDialogTheme() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes before super and
		// `setContentView`.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dlg_sms_ctx_edit);
		textTemplate = getIntent().getStringExtra("_text");

		if (!TextUtils.isEmpty(textTemplate)) {
			((TextView) findViewById(R.id.title)).setText(R.string.smscontext_edit_template_title);
		} else {
			((TextView) findViewById(R.id.title)).setText(R.string.smscontext_add_title);
		}

		edittext = (EditText) findViewById(R.id.template_edit);
		// A missing extra leaves the editor empty.
		edittext.setText(textTemplate);

		findViewById(R.id.dialog_button_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// OK returns whatever is in the editor, including an empty string.
				intent.putExtra("_text", edittext.getText().toString());
				setResult(RESULT_OK, intent);
				finish();

			}
		});

		ImageView quickTemplate = (ImageView) findViewById(R.id.quickTemplate);
		Drawable drawable = BitmapUtil.getSafeDrawable(this, R.drawable.chb_ic_add);

		quickTemplate.setImageDrawable(drawable);
		quickTemplate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addQuickTemplate();

			}
		});

		findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();

			}
		});
		try {
			// Any failure, such as a null action bar, is ignored so the dialog still opens.
			getSupportActionBar().hide();
		} catch (Throwable e) {
		}
	}

	final void addQuickTemplate() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.smsctx_quick_title);

		CharSequence[] c = { getString(R.string.address_template),
				getString(R.string.map_template), getString(R.string.name_template) };

		// -1 preselects nothing; picking an entry inserts its token and closes the list at once.
		alertDialog.setSingleChoiceItems(c, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					addText("<ADDRESS>");
					break;
				case 1:
					addText("<MAP_URL>");
					break;
				case 2:
					addText("<NAME_CONTACT>");
					break;

				default:
					break;
				}
				dialog.dismiss();

			}
		});
		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}
		});
		AlertDialog dialog = alertDialog.create();

		// Not shown if the activity is already finishing.
		if (!isFinishing())
			dialog.show();
	}

	final void addText(String s) {
		// The token goes at the selection start, so with a range selected it lands before the
		// range and the range is kept.
		int cursorPos = edittext.getSelectionStart();
		edittext.getText().insert(cursorPos, s);
	}

}
