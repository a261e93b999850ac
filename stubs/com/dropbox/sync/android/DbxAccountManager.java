/*
 * Stand-in for the Dropbox Sync SDK, which no package registry serves. Sign-in is a plain
 * stand-in; the datastore is a small working replacement kept in memory (see DbxCloud).
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * One manager per process, bound to the app key and secret of its first caller.
 */
public class DbxAccountManager {

    /**
     * The sign-in stand-in links every device to this one user, so its cloud data outlives an
     * unlink and is there again on the next link.
     */
    private static final String USER_ID = "user";

    private static DbxAccountManager instance;

    private final String appKey;
    private final String appSecret;
    private DbxAccount linkedAccount;

    /**
     * Thrown when getInstance is called with another key or secret than the first call.
     */
    public static class ConfigurationMismatchException extends RuntimeException {

        ConfigurationMismatchException(String message) {
            super(message);
        }
    }

    private DbxAccountManager(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public static synchronized DbxAccountManager getInstance(Context context, String appKey,
                                                             String appSecret) {
        if (instance == null) {
            instance = new DbxAccountManager(appKey, appSecret);
        } else if (!instance.appKey.equals(appKey) || !instance.appSecret.equals(appSecret)) {
            throw new ConfigurationMismatchException("The app key or secret differs from the first call");
        }
        return instance;
    }

    public boolean hasLinkedAccount() {
        return linkedAccount != null;
    }

    public DbxAccount getLinkedAccount() {
        return linkedAccount;
    }

    /**
     * The sign-in stand-in: links the account at once and answers the fragment as the sign-in
     * screen would.
     */
    public void startLink(Fragment fragment, int requestCode) {
        linkedAccount = new DbxAccount(USER_ID);
        fragment.onActivityResult(requestCode, Activity.RESULT_OK, null);
    }

    /**
     * Shuts down every datastore manager of the account.
     */
    public void unlink() {
        if (linkedAccount != null) {
            linkedAccount.linked = false;
            linkedAccount = null;
        }
    }
}
