/*
 * Keeps a map of conversations keyed by cache key, filled in the background from a group's cursor.
 * init starts a low-priority thread that runs cacheAllThreads. That method loads the group's
 * cursor, builds a Conv for each row whose key is not yet cached, stores it, and reports it with
 * its row position to the OnUpdate listener. A static flag guarded by the class lock makes a
 * second load return at once while one is running. clear interrupts the loader, empties the map
 * and resets the flag.
 */
package com.mivavan.smsplus.util;

import android.content.Context;
import android.database.Cursor;

import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CacheConv {
    /**
     * Static, so it is shared by every instance; it is read and written under the CacheConv.class
     * lock.
     */
    private static boolean sLoadingThreads;

    private final HashMap mCache;
    private static CacheConv sInstance;
    final Context mContext;
    OnUpdate onUpdate = null;

	public CacheConv(Context context) {

        mContext = context;
        mCache = new HashMap();
    }

	final void cacheAllThreads(Context context, Group group) {
        Logging.v("[Conversation] cacheAllThreads: begin");

		// Check and set happen under one lock, so only one caller goes on to load; any concurrent
		// caller returns at once.
		synchronized (CacheConv.class) {
            if (sLoadingThreads) {
                return;
            }
            sLoadingThreads = true;
        }

		group.loadCursorConv(context);
        Conv conv;

        final Cursor c = group.mCursor;
        try {
			if (c != null && !c.isClosed()) {
				while (!c.isClosed() && c.moveToNext()) {
					// Column 0 holds the row id; rows whose key is already cached are skipped.
					if (get(group.getKeyCache(c.getLong(0))) == null) {
						conv = group.getConversation(context, c, true);
						if (conv != null) {
							try {
								put(conv);
								if (onUpdate != null) onUpdate.update(conv, c.getPosition());
							} catch (IllegalStateException e) {
								// put throws when an equal conv is already cached, for example one
								// added while this loop ran, so replace swaps it in instead.
								replace(conv);
							}
						}
					}
				}
			}
		} finally {
			// Resetting the flag in finally lets a later call load again even if this pass threw.
			synchronized (CacheConv.class) {
				sLoadingThreads = false;
			}
		}

	}

	private Thread thread;

	public void clear() {
		try {
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		} catch (Throwable t) {
		}

		synchronized (CacheConv.class) {
			mCache.clear();
			sLoadingThreads = false;
		}
        Logging.e("clear cache");
	}

	public ArrayList getByQueryText(String q) {
		ArrayList result = new ArrayList();
		synchronized (CacheConv.class) {
			Iterator it = mCache.values().iterator();

			while (it.hasNext()) {
				Conv conv = (Conv) it.next();
				// This is a case-insensitive substring match, so an empty query matches every
				// cached conv.
				if (conv.getDisplayLabel(mContext).toLowerCase().contains(q.toLowerCase())) {
					result.add(conv);
				}
			}

			return result;
		}
    }

    public static CacheConv getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheConv(context);
        }
        return sInstance;
    }

	public Conv get(String key) {
		synchronized (CacheConv.class) {
			return (Conv) mCache.get(key);
		}
	}

	private boolean replace(Conv conv) {
		synchronized (CacheConv.class) {
			// containsValue compares by equals; when there is no equal value, nothing changes and
			// false is returned.
			if (!mCache.containsValue(conv)) {
				return false;
			}
			remove(conv.getCacheKey());
			put(conv);
			return true;
		}
	}

	public void remove(String key) {
		mCache.remove(key);
	}

	public void init(final Group group) {
		thread = new Thread(new Runnable() {
			public void run() {
                cacheAllThreads(mContext, group);
			}
		}, "Conversation.init");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public void put(Conv c) {
		synchronized (CacheConv.class) {
			// Cached threads are loaded on a background thread, so the conv
			// may already be cached. If it is, throw and let the caller replace it.
			if (mCache.containsValue(c)) {
				throw new IllegalStateException("cache already contains " + c +
						" threadId: " + c.id);
			}

			// A different conv with the same key overwrites the earlier one without an exception.
			mCache.put(c.getCacheKey(), c);
		}
	}

    public void setOnUpdate(OnUpdate onUpdate) {
        this.onUpdate = onUpdate;
    }

    /**
     * Called on the thread running cacheAllThreads, which is the background thread when started
     * through init.
     */
    public interface OnUpdate {
        void update(Conv conv, int pos);
    }

}
