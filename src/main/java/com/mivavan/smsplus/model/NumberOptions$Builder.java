package com.mivavan.smsplus.model;

/**
 * Sets only flags and number, so other fields keep the PersonalizedAttr defaults. build returns
 * the same instance each time.
 */
public class NumberOptions$Builder {
	private NumberOptions options = new NumberOptions();

	public NumberOptions$Builder() {
		super();
	}

	public NumberOptions build() {
		return options;
	}

	// attributes
	public NumberOptions$Builder setFlags(int flags) {
		options.flags = flags;
		return this;
	}

	public NumberOptions$Builder setNumber(String n) {
		options.number = n;
		return this;
	}

}
