/*
 * Stand-in for the Dropbox Sync SDK, which no package registry serves. Sign-in is a plain
 * stand-in; the datastore is a small working replacement kept in memory (see DbxCloud).
 */
package com.dropbox.sync.android;

/**
 * An account linked on this device. Every client of the same user id shares one DbxCloud.
 */
public class DbxAccount {

    final String userId;
    boolean linked = true;

    DbxAccount(String userId) {
        this.userId = userId;
    }
}
