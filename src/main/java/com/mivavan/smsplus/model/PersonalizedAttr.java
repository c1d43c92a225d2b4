/*
 * Holds appearance and notification settings, with the notification options packed as bits in
 * flags. Each flag accessor tests or changes one bit: 0x80 for vibrate, 8 for master, 0x200 for
 * light and 0x100 for popup, and 0x20 is set whenever popup is turned off.
 */
package com.mivavan.smsplus.model;

public class PersonalizedAttr {
	public int flags = 0;
	public int color;
	public String soundUri = "__";
	public int bubbleAlpha = 255;
	public int bubbleTextColorStyle = 0;
	public int backgroundType = -2;
	public String backgroundUrl;
	public int paletteColor;
	public int inverter = -1;

	/**
	 * True if any bit of flag is set, so a mask with several bits needs only one of them set.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/**
	 * A color of 0 counts as unset and returns the default, so a fully transparent black cannot be
	 * stored.
	 */
	public int getColor(int defaultColor) {
		if (color != 0) {
			return color;
		}
		return defaultColor;
	}

	public boolean isNotificationVibrate() {
		return (flags & 0x80) != 0;
	}

	public void setNotificationVibrate(boolean v) {
		if (v) {
			flags = flags | 0x80;
		} else {
			flags &= ~0x80;
		}
	}

	public boolean isNotificationMaster() {
		return (flags & 8) != 0;
	}

	public void setNotificationMaster(boolean v) {
		if (v) {
			flags = flags | 8;
		} else {
			flags &= ~8;
		}
	}

	public boolean isLight() {
		return (flags & 0x200) != 0;
	}

	/**
	 * Returns true whatever the flags hold; the 0x200 light bit is read only by isLight.
	 */
	public boolean isNotificationLED() {
		return true;
	}

	public void setLight(boolean v) {
		if (v) {
			flags = flags | 0x200;
		} else {
			flags &= ~0x200;
		}
	}

	public boolean isNotificationPopup() {
		return (flags & 0x100) != 0;
	}

	// popup (0x100) and simple (0x20) notification flags exclude each other
	public void setNotificationPopup(boolean v) {
		if (v) {
			flags = flags | 0x100;
			flags = flags & ~0x20;
		} else {
			flags = flags | 0x20;
			flags &= ~0x100;
		}
	}

}
