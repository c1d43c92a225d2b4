package com.mivavan.about.transformer;

/**
 * The same pager animation as com.mivavan.smsplus.util.DepthPageTransformer, under the name the
 * about and settings screens import.
 */
public class DepthPageTransformer extends com.mivavan.smsplus.util.DepthPageTransformer {
}
