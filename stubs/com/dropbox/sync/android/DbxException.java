/*
 * Stand-in for the Dropbox Sync SDK, which no package registry serves. Sign-in is a plain
 * stand-in; the datastore is a small working replacement kept in memory (see DbxCloud).
 */
package com.dropbox.sync.android;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }

    /**
     * The account behind a request is no longer linked.
     */
    public static class Unauthorized extends DbxException {

        public Unauthorized(String message) {
            super(message);
        }
    }
}
