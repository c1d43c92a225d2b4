/*
 * Dialog-styled activity that offers several feedback paths. The first panel's buttons hide it and
 * show a rating, report or suggestion panel. From there the rating button opens the store listing,
 * invite shares a text message, and the contact buttons open a support channel or a URL from
 * resources. Opening through start and closing through finish both use fade animations.
 */
package com.mivavan.smsplus.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.util.Intents;

public class Feedback extends Activity implements View.OnClickListener {

	/**
	 * The fade-in applies because overridePendingTransition is called right after startActivity.
	 */
	public static void start(Activity activity){
		Intent starter = new Intent(activity, Feedback.class);
		activity.startActivity(starter);
		activity.overridePendingTransition(R.anim.dialog_fade_in, 0);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.dialog_fade_out);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Dispatches by id, since this activity is the listener for all twelve buttons.
		int id = v.getId();
		if(id == R.id.button_close){
			finish();
		} else if(id == R.id.button_enjoying){
			findViewById(R.id.feedback).setVisibility(View.GONE);
			findViewById(R.id.rating).setVisibility(View.VISIBLE);
		} else if(id == R.id.button_report){
			findViewById(R.id.feedback).setVisibility(View.GONE);
            findViewById(R.id.report).setVisibility(View.VISIBLE);
		} else if(id == R.id.button_comment){
			findViewById(R.id.feedback).setVisibility(View.GONE);
            findViewById(R.id.suggestion).setVisibility(View.VISIBLE);
		} else if(id == R.id.btn_yes_to_rate){
            // If no app handles the market URI, the exception is caught and the dialog stays open.
            try{
                Intent rate = new Intent(Intent.ACTION_VIEW);
                rate.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(rate);

                finish();
            } catch (Throwable ex) {
                // no handler
            }
        } else if(id == R.id.btn_invite){
            // Joins two strings; the second is formatted with the package name.
            String message = getString(R.string.it_good) + " " + getString(R.string.invite_msg, getPackageName());
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            // finish runs before startActivity, and the share is still started from this context.
            finish();
            startActivity(sendIntent);
        } else if (id == R.id.btn_contact1 || id == R.id.btn_contact2) {
            Intents.openMivaVanSupport(this);
            finish();
		} else if(id == R.id.btn_contact3 || id == R.id.btn_contact6){
			Intents.openUrl(getApplicationContext(), R.string.url_facebook_group);
			finish();
		} else if(id == R.id.btn_contact4 || id == R.id.btn_contact5){

            Intents.openMivaVanSupport(this);
            finish();
		}
	}

    TextView mBoringText;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FontFactory.attach(this);
		// The theme is set before super.onCreate so the dialog style applies to the window.
		setTheme(R.style.Theme_Feedback);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_dialog);
		findViewById(R.id.button_close).setOnClickListener(this);
		findViewById(R.id.button_enjoying).setOnClickListener(this);
		findViewById(R.id.button_report).setOnClickListener(this);
		findViewById(R.id.button_comment).setOnClickListener(this);
		findViewById(R.id.btn_yes_to_rate).setOnClickListener(this);
		findViewById(R.id.btn_invite).setOnClickListener(this);
		findViewById(R.id.btn_contact1).setOnClickListener(this);
		findViewById(R.id.btn_contact2).setOnClickListener(this);
		findViewById(R.id.btn_contact3).setOnClickListener(this);
		findViewById(R.id.btn_contact4).setOnClickListener(this);
		findViewById(R.id.btn_contact5).setOnClickListener(this);
		findViewById(R.id.btn_contact6).setOnClickListener(this);
        mBoringText = (TextView) findViewById(R.id.boring);
	}

}
