/*
 * Stand-in for the Dropbox Sync SDK, which no package registry serves. Sign-in is a plain
 * stand-in; the datastore is a small working replacement kept in memory (see DbxCloud).
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The datastore server stand-in: one per user, in memory, shared by every client in the process.
 * It keeps each record's latest state with the revision at which a client's sync wrote it, so
 * each client is handed what the others changed since its own last sync.
 */
class DbxCloud {

    private static final Map<String, DbxCloud> clouds = new HashMap<>();

    private static class Entry {
        final String table;
        final String id;
        /**
         * Null once the record is deleted.
         */
        final Map<String, Object> fields;
        final long revision;
        final DbxDatastore writer;

        Entry(String table, String id, Map<String, Object> fields, long revision, DbxDatastore writer) {
            this.table = table;
            this.id = id;
            this.fields = fields;
            this.revision = revision;
            this.writer = writer;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final List<DbxDatastore> clients = new ArrayList<>();
    private long revision;
    private long lastId;

    static synchronized DbxCloud forUser(String userId) {
        DbxCloud cloud = clouds.get(userId);
        if (cloud == null) {
            cloud = new DbxCloud();
            clouds.put(userId, cloud);
        }
        return cloud;
    }

    synchronized String newId() {
        return "rec" + (++lastId);
    }

    /**
     * A new client starts from the cloud's current state.
     */
    synchronized void open(DbxDatastore client) {
        for (Entry entry : entries.values()) {
            if (entry.fields != null) client.apply(entry.table, entry.id, entry.fields);
        }
        client.seenRevision = revision;
        clients.add(client);
    }

    synchronized void close(DbxDatastore client) {
        clients.remove(client);
    }

    private boolean isIncoming(Entry entry, DbxDatastore client) {
        return entry.revision > client.seenRevision && entry.writer != client;
    }

    synchronized boolean hasIncoming(DbxDatastore client) {
        for (Entry entry : entries.values()) {
            if (isIncoming(entry, client)) return true;
        }
        return false;
    }

    synchronized Map<String, Set<DbxRecord>> sync(DbxDatastore client) {
        Set<DbxRecord> outgoing = client.takeUnsynced();
        for (DbxRecord record : outgoing) {
            revision++;
            Map<String, Object> fields = record.isDeleted() ? null : new HashMap<>(record.fields);
            entries.put(record.table + "/" + record.getId(),
                    new Entry(record.table, record.getId(), fields, revision, client));
        }
        Map<String, Set<DbxRecord>> incoming = new HashMap<>();
        for (Entry entry : entries.values()) {
            if (!isIncoming(entry, client)) continue;
            Set<DbxRecord> records = incoming.get(entry.table);
            if (records == null) {
                records = new HashSet<>();
                incoming.put(entry.table, records);
            }
            records.add(client.apply(entry.table, entry.id, entry.fields));
        }
        client.seenRevision = revision;
        if (!outgoing.isEmpty()) {
            for (DbxDatastore other : clients) {
                if (other != client) other.incomingChanged();
            }
        }
        return incoming;
    }
}
