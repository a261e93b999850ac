/*
 * Stand-in for the Dropbox Sync SDK, which no package registry serves. Sign-in is a plain
 * stand-in; the datastore is a small working replacement kept in memory (see DbxCloud).
 */
package com.dropbox.sync.android;

public class DbxDatastoreManager {

    private final DbxAccount account;

    private DbxDatastoreManager(DbxAccount account) {
        this.account = account;
    }

    public static DbxDatastoreManager forAccount(DbxAccount account) throws DbxException.Unauthorized {
        if (account == null || !account.linked) {
            throw new DbxException.Unauthorized("The account is not linked");
        }
        return new DbxDatastoreManager(account);
    }

    /**
     * True once the account has been unlinked.
     */
    public boolean isShutDown() {
        return !account.linked;
    }

    /**
     * Opens a new client of the user's default datastore.
     */
    public DbxDatastore openDefaultDatastore() throws DbxException {
        if (isShutDown()) {
            throw new DbxException("The datastore manager is shut down");
        }
        return new DbxDatastore(account, DbxCloud.forUser(account.userId));
    }
}
