/*
 * Forwards SMS sent, delivery and incoming-message broadcasts to TaskService. The original intent
 * and the broadcast result code are attached as extras. Incoming SMS are always passed on under
 * SMS_RECEIVED_ACTION, so TaskService handles one path either way.
 */
package com.mivavan.smsplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.util.Logging;
import com.klinker.android.logger.Log;

public class SmsMmsReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {

      // Broadcasts without an action are ignored.
      if (intent == null || intent.getAction() == null) {
         return;
      }
      String action = intent.getAction();
      Logging.e("onReceive.action: %s", action);
      Intent service = new Intent(context, TaskService.class);

      // Sent and delivery actions keep their full action string, so TaskService can tell
      // individual messages apart.
      if (action.startsWith("com.rootuninstaller.ACTION_SENT_")) {
         service.setAction(action);
         service.putExtras(intent);
         service.putExtra("_intent", intent);
         service.putExtra("_result_code", getResultCode());
         context.startService(service);

      } else if (action.startsWith("com.rootuninstaller.ACTION_DELIVERY_")) {
         service.setAction(action);
         service.putExtras(intent);
         service.putExtra("_intent", intent);
         service.putExtra("_result_code", getResultCode());
         context.startService(service);
      } else if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
         Log.e("ACTION_SMS_DELIVER", action);

         // When SmsApp.API19 is set only SMS_DELIVER is forwarded, and SMS_RECEIVED is ignored
         // below, so each incoming message is handled once.
         if (SmsApp.API19) {
            service.setAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            service.putExtra("_intent", intent);
            service.putExtra("_result_code", getResultCode());
            context.startService(service);
         }

      } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
         Log.e("ACTION_SMS_RECEIVED", action);
         if (!SmsApp.API19) {
            service.setAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            service.putExtra("_intent", intent);
            service.putExtra("_result_code", getResultCode());
            context.startService(service);
         }
      }

   }

}
