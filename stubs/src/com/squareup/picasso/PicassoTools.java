package com.squareup.picasso;

/**
 * Stand-in for PicassoTools, a helper that is not part of the served Picasso 2.5.2 jar: it sits in
 * Picasso's package so that it can reach the instance's memory cache, and empties it.
 */
public class PicassoTools {

    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
