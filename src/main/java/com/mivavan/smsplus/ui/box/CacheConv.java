/*
 * Keeps an in-memory map of Conv objects keyed by their cache key, shared through the lazily
 * created getInstance object. init starts a thread that walks the group's conversation cursor,
 * adds each conversation not yet cached, and reports it with its cursor position through OnUpdate.
 * A static sLoadingThreads flag, guarded by the class lock, lets only one walk run at a time. get,
 * put, replace and getByQueryText also lock on the class.
 */
package com.mivavan.smsplus.ui.box;

import android.content.Context;
import android.database.Cursor;

import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.util.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CacheConv {
	
	/**
	 * Runs on the thread running cacheAllThreads, which is the "Conversation.init" thread when
	 * started by init.
	 */
	public interface OnUpdate{
		public void update(Conv conversation, int position);
	}

	private Thread thread;
	private static CacheConv sInstance;
	
	OnUpdate onUpdate = null;
    final Context mContext;
    private final HashMap mCache;
    private static boolean sLoadingThreads;
    public CacheConv(Context context) {
        mContext = context;
        mCache = new HashMap();
    }
    
    final void cacheAllThreads(Context context, Group group) {
        Logging.v("[Conversation] cacheAllThreads: begin");
        synchronized (CacheConv.class) {
            // A second call while a walk is running returns at once instead of waiting.
            if (sLoadingThreads) {
                return;
            }
            sLoadingThreads = true;
        }
        
        // The flag was already set above, so it must be cleared before returning on a null group.
        if (group == null) {
        	synchronized (CacheConv.class) {
    			sLoadingThreads = false;
    			return;
    		}
        }

        try {
            group.loadCursorConv(context);
            Cursor mCursor = group.mCursor;
            if (mCursor != null && !mCursor.isClosed()) {
                // isClosed is rechecked on every step, so the loop ends if the cursor is closed
                // during the walk.
                while (!mCursor.isClosed() && mCursor.moveToNext()) {
                    Conv conv = null;
                    try {
                        // Column 0 gives the thread id. Already cached conversations are skipped
                        // and not reported.
                        conv = get(group.getKeyCache(mCursor.getLong(0)));
                        if (conv == null) {
                            conv = group.getConversation(context, mCursor, true);
                        
                            if (conv != null) {
                                put(conv);
                                if (onUpdate != null) {
									onUpdate.update(conv, mCursor.getPosition());
								}
                            }
                        }
                    } catch (Throwable t) {
                    	// If the failure came after conv was built (for example put finding it
                    	// already stored, or onUpdate throwing), replace re-stores it when the map
                    	// holds it. Either way the walk continues with the next row.
                    	if (conv != null) {
							replace(conv);
						}
                        Logging.e(t);
                    }
                }
            }
            
            if (group.needFixTimestamp) {
                SmsHelperFactory.get(context).fixThreadTimestamp();
            }
        } catch (Throwable e) {
            // Logged; the loading flag is cleared below
            Logging.e(e);
        }finally{
        	// Clears the flag even after an error, so a later init can start a new walk.
        	synchronized (CacheConv.class) {
    			sLoadingThreads = false;
    		}
        }
    }
    
    /**
     * Only the first context is kept. Later calls return the same object whatever context they
     * pass.
     */
    public static CacheConv getInstance(Context context){
    	if(sInstance == null){
    		sInstance = new CacheConv(context);
    	}
    	return sInstance;
    }
    
    public Conv get(String threadId) {
        synchronized (CacheConv.class) {
            return (Conv) mCache.get(threadId);
        }
    }
    
    /**
     * The match is a case-insensitive substring test on the display label. An empty query matches
     * every cached conversation.
     */
    public ArrayList getByQueryText(String queryText) {
        ArrayList list = new ArrayList();
        synchronized (CacheConv.class) {
            for (Conv conv : (Collection<Conv>) mCache.values()) {
                if (conv.getDisplayLabel(mContext).toLowerCase()
                        .contains(queryText.toLowerCase())) {
                    list.add(conv);
                }
            }
            return list;
        }
    }
    
    
     /**
      * Returns the map's live values view without taking the lock.
      */
     Collection getConversationList() {
        return mCache.values();
    }

    public void init(final Group group) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                cacheAllThreads(mContext, group);
            }

        }, "Conversation.init");
        thread.start();
    }

    public void put(Conv conv) {
        synchronized (CacheConv.class) {
            // containsValue is a linear scan using Conv equality. An equal value throws, while a
            // different value under the same key silently replaces it.
            if (mCache.containsValue(conv)) {
                throw new IllegalStateException("cache already contains "
                        + conv + " threadId: " + conv.id);
            }
            mCache.put(conv.getCacheKey(), conv);
        }
    }

    public void remove(String Key) {
    	mCache.remove(Key);
    }

    /**
     * Returns false when no equal Conv is cached. Otherwise the entry is removed and stored again
     * under conv's current cache key, inside the same lock.
     */
    public boolean replace(Conv conv) {
        synchronized (CacheConv.class) {
            if (!mCache.containsValue(conv)) {
                return false;
            } else {
            	remove(conv.getCacheKey());
                put(conv);
                return true;
            }
        }
    }

	public void setOnUpdate(OnUpdate onUpdate) {
		this.onUpdate = onUpdate;
	}
	
}
