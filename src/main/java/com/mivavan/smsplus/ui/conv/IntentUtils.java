/*
 * Starts an activity from a fragment, with or without a result, while printing and swallowing any
 * error. The transition hook it calls afterwards has an empty body.
 */
package com.mivavan.smsplus.ui.conv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

public class IntentUtils {

    public static void setPendingTransitionLeftInLeftOut(Activity activity) {
    }

	public static void startPreviewActivityFromFragment(Fragment fragment, Intent data, int mode){
		try{
			// A mode of 0 starts without a result. Any other value is used as the request code.
			if(mode==0) {
				fragment.startActivity(data);
				setPendingTransitionLeftInLeftOut(fragment.getActivity());
			}
			else {
				fragment.startActivityForResult(data, mode);
				setPendingTransitionLeftInLeftOut(fragment.getActivity());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
