package com.android.mms.util;

import java.util.HashMap;

/**
 * Process-wide registry from a tracked object to its progress token. Every access is synchronized
 * on the class, so the plain HashMap is only touched under that lock.
 */
public class SendingProgressTokenManager {
    private static final String TAG = "Mms";
    private static final boolean DEBUG = false;
    private static final boolean LOCAL_LOGV = false;

    public static final long NO_TOKEN = -1L;

    /**
     * This HashMap is used to find the individual obj to track the progress status.
     */
    private static final HashMap TOKEN_POOL = new HashMap();

    /**
     * Get the token stored for a key. NO_TOKEN will be returned if none is found.
     *
     * @param key the object whose progress is tracked
     * @return long token
     */
    public static synchronized long get(Object key) {
        // An unknown key gives NO_TOKEN (-1), so a stored -1 cannot be told apart from a missing
        // entry.
        long token = NO_TOKEN;

        //try to get the token
        Long tempToken = (Long)TOKEN_POOL.get(key);
        if (tempToken != null) {
            token = tempToken.longValue();
        }

        return token;
    }

    /**
     * When progress is started, we need to track the status of the progress, need set a token
     * which will represent the progress.
     *
     * @param key              The object whose progress is tracked.
     * @param token            The token which used to track the progress.
     */
    public static synchronized void put(Object key, long token) {
        // The token is boxed to Long, and putting an existing key replaces its token.
        TOKEN_POOL.put(key, token);
    }

    /**
     * We need to remove the obsolete tokens to save space.
     *
     * @param key The object which we used to track the progress.
     */
    public static synchronized void remove(Object key) {
        TOKEN_POOL.remove(key);
    }
}
