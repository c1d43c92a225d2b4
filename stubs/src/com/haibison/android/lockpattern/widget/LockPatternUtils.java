/*
 * Stand-in for the lock-pattern library's LockPatternUtils, which is not served: turns a drawn
 * pattern into the SHA-1 string under which it is stored and compared.
 */
package com.haibison.android.lockpattern.widget;

import java.security.MessageDigest;
import java.util.List;

public class LockPatternUtils {

    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) pattern.get(i).getId();
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
