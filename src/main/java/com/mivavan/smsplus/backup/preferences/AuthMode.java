package com.mivavan.smsplus.backup.preferences;

/**
 * How the backup signs in to the mail server; stored by its name under "server_authentication".
 */
public enum AuthMode {
    XOAUTH
}
