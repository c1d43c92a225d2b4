package org.a.a;

/**
 * Stand-in for the in-app-purchase callback type of the about library's ads helper, which is not
 * served. No member of it is called.
 */
public interface c {
}
