/*
 * Stand-in for the Dropbox Sync SDK, which no package registry serves. Sign-in is a plain
 * stand-in; the datastore is a small working replacement kept in memory (see DbxCloud).
 */
package com.dropbox.sync.android;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One client of a user's datastore. Its changes reach the cloud, and other clients' changes
 * reach it, only when it syncs.
 */
public class DbxDatastore {

    public interface SyncStatusListener {
        void onDatastoreStatusChange(DbxDatastore datastore);
    }

    public static class SyncStatus {
        /**
         * True while other clients' synced changes wait for this client's sync.
         */
        public final boolean hasIncoming;

        SyncStatus(boolean hasIncoming) {
            this.hasIncoming = hasIncoming;
        }
    }

    final DbxCloud cloud;
    private final DbxAccount account;
    /**
     * The cloud revision this client has caught up with.
     */
    long seenRevision;
    private final Map<String, DbxTable> tables = new HashMap<>();
    private final Set<DbxRecord> unsynced = new LinkedHashSet<>();
    private final List<SyncStatusListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DbxDatastore(DbxAccount account, DbxCloud cloud) {
        this.account = account;
        this.cloud = cloud;
        cloud.open(this);
    }

    public DbxTable getTable(String name) {
        DbxTable table = tables.get(name);
        if (table == null) {
            table = new DbxTable(this, name);
            tables.put(name, table);
        }
        return table;
    }

    /**
     * Sends this client's changes to the cloud and gives the records that other clients changed
     * since this client's last sync, by table name.
     */
    public Map<String, Set<DbxRecord>> sync() throws DbxException {
        return cloud.sync(this);
    }

    public SyncStatus getSyncStatus() {
        return new SyncStatus(cloud.hasIncoming(this));
    }

    public void addSyncStatusListener(SyncStatusListener listener) {
        listeners.add(listener);
    }

    public void removeSyncStatusListener(SyncStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * The closed client is no longer told of other clients' changes.
     */
    public void close() {
        cloud.close(this);
    }

    void changed(DbxRecord record) {
        unsynced.add(record);
    }

    Set<DbxRecord> takeUnsynced() {
        Set<DbxRecord> records = new LinkedHashSet<>(unsynced);
        unsynced.clear();
        return records;
    }

    /**
     * Puts a record's state from the cloud into this client; null fields mean deleted.
     */
    DbxRecord apply(String tableName, String id, Map<String, Object> fields) {
        DbxTable table = getTable(tableName);
        DbxRecord record = table.records.get(id);
        if (record == null) {
            record = new DbxRecord(this, tableName, id);
            table.records.put(id, record);
        }
        record.fields.clear();
        record.deleted = fields == null;
        if (fields != null) record.fields.putAll(fields);
        return record;
    }

    /**
     * Called when another client's sync leaves changes for this one. The listeners are told on
     * the main thread, as the app's screens expect; a client of an unlinked account is shut down
     * and tells nobody.
     */
    void incomingChanged() {
        if (!account.linked) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncStatusListener listener : listeners) {
                    listener.onDatastoreStatusChange(DbxDatastore.this);
                }
            }
        });
    }
}
