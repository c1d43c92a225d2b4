package com.mivavan.smsplus.ui.numberpicker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mivavan.smsplus.R;

/**
 * Custom-number tab of the number picker: a typed number, without a name, goes to the hosting
 * NumberPicker like a tapped row of the other tabs.
 */
public class CustomFragment extends Fragment implements View.OnClickListener {
    EditText mNumberEdit;

    public CustomFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        mNumberEdit = new EditText(getActivity());
        mNumberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        mNumberEdit.setHint(R.string.mk_custom_number);
        root.addView(mNumberEdit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button add = new Button(getActivity());
        add.setText(android.R.string.ok);
        add.setOnClickListener(this);
        root.addView(add, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onClick(View v) {
        String number = mNumberEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(number)) {
            ((NumberPicker) getActivity()).updateAndFinish(null, number);
        }
    }
}
