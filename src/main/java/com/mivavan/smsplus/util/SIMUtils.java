/*
 * Reads dual-SIM details and sends SMS through a chosen SIM slot by calling hidden telephony
 * methods through reflection, falling back step by step when they are absent. getSIM tries three
 * families of slot-indexed methods, with later ones overwriting earlier results, and throws for an
 * absent slot. getAllSims reads slots 0 and 1 and keeps the entries that have a serial. Sending
 * tries the slot's ISms binder, then a per-slot SmsManager, then a hidden SmsManager overload, and
 * finally the default SmsManager. A failure in each earlier step is caught and leads to the next.
 */
package com.mivavan.smsplus.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SIMUtils {

	/**
	 * Holder for one slot. label falls back to "SIM n", and simIconRes is a drawable id looked up
	 * by name, which is 0 when the drawable is missing.
	 */
	public static class SimInfo {
		public String serial;
		public String subscriber;
		public String label;
		public String number;

		public int slot;

		public boolean isAvailable;

		public boolean isDefault;

		public int simIconRes;

	}

	public static ArrayList getAllSims(Context context) {
		// When a slot throws, its holder keeps a null serial, and TextUtils.isEmpty treats that as
		// no SIM below.
		SimInfo sim2 = new SimInfo(), sim1 = new SimInfo();

		boolean hasSim1 = false, hasSim2 = false;

		TelephonyManager mgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			sim1 = getSIM(context, 0);
			hasSim1 = true;
		} catch (Throwable t) {
			// slot 0 not readable
		}

		try {
			sim2 = getSIM(context, 1);
			hasSim2 = true;
		} catch (Throwable t) {
			// slot 1 not readable
		}

		// Fall back to the default telephony manager only when no slot could be read
		if (!hasSim1 && !hasSim2) {
			sim1.serial = mgr.getSimSerialNumber();
			sim1.number = mgr.getLine1Number();
			sim1.subscriber = mgr.getSubscriberId();
			sim1.label = sim1.number;
		}

		ArrayList list = new ArrayList();

		// Only entries with a non-empty serial are returned, so one readable slot gives a
		// one-element list.
		if (!TextUtils.isEmpty(sim1.serial))
			list.add(sim1);

		if (!TextUtils.isEmpty(sim2.serial))
			list.add(sim2);
		
		return list;
	}

	/**
	 * Looks up the binder named by getSmsServiceName through the hidden ServiceManager.getService
	 * and wraps it as ISms; any failure is rethrown with the slot number.
	 */
	private static ISms getISms(int sim) throws Throwable {
		String serviceName = getSmsServiceName(sim);

		try {
			Class forname = Class.forName("android.os.ServiceManager");
			Method method = forname.getDeclaredMethod("getService",
					new Class[] { String.class });
			method.setAccessible(true);

			Object object = method.invoke(null, new Object[] { serviceName });
			ISms isms = ISms.Stub.asInterface((IBinder) object);

			return isms;
		} catch (Throwable t) {
			throw new Throwable("Can not get SIM " + sim);
		}
	}

	private static SimInfo getSIM(Context context, int sim) throws Throwable {
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService("phone");
		// Stays -1 if every attempt fails; -1 is not SIM_STATE_ABSENT, so the slot then counts as
		// available.
		int simState = -1;

		SimInfo info = new SimInfo();

		// The three attempts are independent. A missing method throws inside its own try and is
		// ignored, and a later attempt that succeeds overwrites fields set by an earlier one.
		try {
			Class clazz = telephony.getClass();
			Method m;

			m = clazz.getDeclaredMethod("getSimSerialNumberGemini",
					new Class[] { int.class });
			m.setAccessible(true);
			info.serial = (String) m.invoke(telephony, new Object[] { sim });

			m = clazz.getDeclaredMethod("getLine1NumberGemini",
					new Class[] { int.class });
			m.setAccessible(true);
			info.number = (String) m.invoke(telephony, new Object[] { sim });

			m = clazz.getDeclaredMethod("getSubscriberIdGemini",
					new Class[] { int.class });
			m.setAccessible(true);
			info.subscriber = (String) m.invoke(telephony, new Object[] { sim });

			m = clazz.getDeclaredMethod("getSimStateGemini",
					new Class[] { int.class });
			m.setAccessible(true);
			simState = (Integer) m.invoke(telephony, new Object[] { sim });
		} catch (Throwable t) {
		}

		try {
			Class clazz = telephony.getClass();
			Method m;

			m = clazz.getDeclaredMethod("getSimSerialNumberDs",
					new Class[] { int.class });
			m.setAccessible(true);
			info.serial = (String) m.invoke(telephony, new Object[] { sim });

			m = clazz.getDeclaredMethod("getLine1NumberDs",
					new Class[] { int.class });
			m.setAccessible(true);
			info.number = (String) m.invoke(telephony, new Object[] { sim });

			m = clazz.getDeclaredMethod("getSubscriberIdDs",
					new Class[] { int.class });
			m.setAccessible(true);
			info.subscriber = (String) m.invoke(telephony, new Object[] { sim });

			m = clazz.getDeclaredMethod("getSimStateDs",
					new Class[] { int.class });
			m.setAccessible(true);
			simState = (Integer) m.invoke(telephony, new Object[] { sim });

		} catch (Throwable t) {
		}

		try {
			// getTmBySlot returns a per-slot TelephonyManager whose standard getters supply all
			// four values.
			Method clazz = telephony.getClass().getDeclaredMethod("getTmBySlot",
					new Class[] { int.class });

			clazz.setAccessible(true);

			Object obj = clazz.invoke(telephony, new Object[] { sim });

			TelephonyManager simTelephony = (TelephonyManager) obj;

			info.serial = simTelephony.getSimSerialNumber();
			info.number = simTelephony.getLine1Number();
			info.subscriber = simTelephony.getSubscriberId();
			simState = simTelephony.getSimState();

		} catch (Throwable t) {
		}

		// Any state other than SIM_STATE_ABSENT counts as available, including unknown or locked
		// states.
		info.isAvailable = (simState != TelephonyManager.SIM_STATE_ABSENT);

		if (info.isAvailable) {

			// Label is the line number, or "SIM 1" and "SIM 2" for slots 0 and 1 when the number
			// is empty.
			info.label = info.number;
			info.slot = sim;

			if (TextUtils.isEmpty(info.label)) {
				info.label = "SIM " + (sim + 1);
			}

			// Icon name comes from the slot, so slot 1 gives ic_sim1.
			String name = "ic_sim" + sim;
			info.simIconRes = context.getResources().getIdentifier(name,
					"drawable", context.getPackageName());

			// The slot is marked default when its serial equals the serial reported by the default
			// TelephonyManager.
			String defaultSerial = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getSimSerialNumber();

			info.isDefault = defaultSerial.equals(info.serial);

		} else {
			// An absent SIM throws, so getAllSims and isDefault treat the slot as unreadable.
			throw new Throwable("Unavailable SIM " + sim);
		}

		return info;
	}

	private static SmsManager getSmsManager(Context context, int sim)
			throws Throwable {
		SmsManager smsm = null;

		// The default SIM uses SmsManager.getDefault; any other slot uses the hidden static
		// get2ndSmsManager.
		boolean isDefault = isDefault(context, sim);

		if (isDefault) {
			smsm = SmsManager.getDefault();
		} else {

			try {
				Class clazz = SmsManager.class;
				Method m = clazz.getDeclaredMethod("get2ndSmsManager");
				m.setAccessible(true);

				smsm = (SmsManager) m.invoke(SmsManager.class);
			} catch (Throwable t) {
				throw new Throwable("Can not get SIM " + sim);
			}
		}

		return smsm;

	}

	private static String getSmsServiceName(int sim) {
		// Slot 1 maps to "isms2"; slot 0 and any other value map to "isms".
		switch (sim) {
		case 0:
			return "isms";
		case 1:
			return "isms2";
		default:
			return "isms";
		}
	}

	private static boolean isDefault(Context context, int sim) throws Throwable {
		// A negative slot is never the default and needs no lookup; a failed slot read is
		// rethrown.
		if (sim < 0)
			return false;

		boolean same = false;

		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			SimInfo info = getSIM(context, sim);
			String serial = telephony.getSimSerialNumber();

			same = serial.equals(info.serial);

		} catch (Throwable t) {
			throw new Throwable("Can not get SIM " + sim);
		}

		return same;
	}

	public static boolean isDualSim(Context context) {
		ArrayList list = getAllSims(context);

		// True only when both slots yield a SIM with a serial, since getAllSims returns at most
		// two entries.
		return list.size() > 1;
	}

	public static Intent putCallSlotOption(Intent intent, int sim) {
		// Stores the slot under two extra keys, so a receiver reading either key gets the same
		// value.
		intent.putExtra("com.android.phone.extra.slot", sim);
		intent.putExtra("simSlot", sim);
		return intent;
	}

	public static void sendMultipartText(Context context,
			String destinationAddress, String scAddress, ArrayList parts,
			ArrayList sentIntents, ArrayList deliveryIntents, int sim) {

		// Each later step runs only if the step before it threw: binder call, then per-slot
		// SmsManager, then the hidden overload on the default SmsManager, then the slot-less send.
		try {
			ISms isms = getISms(sim);

			// The 5-argument form exists only on old platforms; elsewhere the lookup throws.
			ISms.class.getMethod("sendMultipartText", String.class, String.class, java.util.List.class,
					java.util.List.class, java.util.List.class).invoke(isms, destinationAddress, scAddress,
					parts, sentIntents, deliveryIntents);
		} catch (Throwable t) {

			try {
				SmsManager smsm = getSmsManager(context, sim);

				smsm.sendMultipartTextMessage(destinationAddress, scAddress,
						parts, sentIntents, deliveryIntents);

			} catch (Throwable t2) {

				try {
					SmsManager smsm = SmsManager.getDefault();
					Class clazz = smsm.getClass();

					Method m = clazz
							.getDeclaredMethod("sendMultipartTextMessage",
									new Class[] { String.class, String.class,
											ArrayList.class, ArrayList.class,
											ArrayList.class, String.class,
											int.class });
					m.setAccessible(true);

					Method m2 = clazz.getDeclaredMethod("SetServiceName",
							new Class[] { String.class });
					m2.setAccessible(true);

					String serviceName = getSmsServiceName(sim);

					// The default manager's service name is switched to the slot's service before
					// the hidden seven-argument send.
					m2.invoke(smsm, new Object[] { serviceName });

					// The hidden overload takes the name "simSlot" and the slot number as its last
					// two arguments.
					m.invoke(smsm, new Object[] { destinationAddress,
							scAddress, parts, sentIntents, deliveryIntents,
							"simSlot", sim });
				} catch (Throwable t3) {
					// Passes the last failure to Logging.e, then sends without choosing a SIM.
					Logging.e(t3);
					sendMultipartText(destinationAddress, scAddress, parts,
							sentIntents, deliveryIntents);
				}
			}

		}
	}

	public static void sendMultipartText(String destinationAddress,
			String scAddress, ArrayList parts, ArrayList sentIntents,
			ArrayList deliveryIntents) {
		// Sends through the default SmsManager with no slot choice; nothing is sent when
		// getDefault returns null.
		SmsManager smsm = SmsManager.getDefault();
		if (smsm != null)
			smsm.sendMultipartTextMessage(destinationAddress, scAddress, parts,
					sentIntents, deliveryIntents);

	}

	public static void sendTextMessage(Context context,
			String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent, int sim) {

		// Same chain as the multipart send, except that the hidden overload takes the slot as a
		// sixth int argument and no service name is set first.
		try {
			ISms isms = getISms(sim);

			// Looks up the five-argument sendText on ISms; where ISms lacks it, getMethod throws
			// and the next step runs.
			ISms.class.getMethod("sendText", String.class, String.class, String.class,
					PendingIntent.class, PendingIntent.class).invoke(isms, destinationAddress, scAddress,
					text, sentIntent, deliveryIntent);
		} catch (Throwable t) {

			try {
				SmsManager smsm = getSmsManager(context, sim);

				smsm.sendTextMessage(destinationAddress, scAddress, text,
						sentIntent, deliveryIntent);

			} catch (Throwable t2) {

				try {
					SmsManager smsm = SmsManager.getDefault();
					Class clazz = smsm.getClass();

					Method m = clazz.getDeclaredMethod("sendTextMessage",
							new Class[] { String.class, String.class,
									String.class, PendingIntent.class,
									PendingIntent.class, int.class });
					m.setAccessible(true);

					m.invoke(smsm, new Object[] { destinationAddress,
							scAddress, text, sentIntent, deliveryIntent, sim });
				} catch (Throwable t3) {
					Logging.e(t3);
					sendTextMessage(destinationAddress, scAddress, text,
							sentIntent, deliveryIntent);
				}
			}

		}
	}

	public static void sendTextMessage(String destinationAddress,
			String scAddress, String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent) {
		// Single-part counterpart of the slot-less multipart send, with the same null check.
		SmsManager smsm = SmsManager.getDefault();

		if (smsm != null)
			smsm.sendTextMessage(destinationAddress, scAddress, text,
					sentIntent, deliveryIntent);
	}

}
