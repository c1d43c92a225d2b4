/*
 * Buckets a timestamp can fall into relative to now, from future to oldest.
 */
package com.mivavan.smsplus.style;

enum DateRange {
    FUTURE,
    TODAY,
    YESTEDAY,
    THIS_WEEK,
    LAST_WEEK,
    THIS_MONTH,
    LAST_MONTH,
    OLDER
}
