package com.fsck.k9.mail;

/**
 * Stand-in for K-9 Mail's mail library, which is not served: it holds the debug switch that the
 * library's logging asks before writing.
 */
public class K9MailLib {

    public interface DebugStatus {
        boolean enabled();

        boolean debugSensitive();
    }

    private static DebugStatus debugStatus;

    public static void setDebugStatus(DebugStatus status) {
        if (status == null) {
            throw new IllegalArgumentException("status can not be null");
        }
        debugStatus = status;
    }
}
