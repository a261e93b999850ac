/*
 * Stand-in for the Dropbox Sync SDK, which no package registry serves. Sign-in is a plain
 * stand-in; the datastore is a small working replacement kept in memory (see DbxCloud).
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table as one datastore client holds it.
 */
public class DbxTable {

    private final DbxDatastore datastore;
    private final String name;
    final Map<String, DbxRecord> records = new LinkedHashMap<>();

    DbxTable(DbxDatastore datastore, String name) {
        this.datastore = datastore;
        this.name = name;
    }

    /**
     * A new empty record with a new id, unique across every client of the cloud.
     */
    public DbxRecord insert() {
        DbxRecord record = new DbxRecord(datastore, name, datastore.cloud.newId());
        records.put(record.getId(), record);
        datastore.changed(record);
        return record;
    }

    /**
     * Null when the table holds no live record with this id.
     */
    public DbxRecord get(String id) {
        DbxRecord record = records.get(id);
        return record == null || record.isDeleted() ? null : record;
    }

    public QueryResult query() {
        List<DbxRecord> live = new ArrayList<>();
        for (DbxRecord record : records.values()) {
            if (!record.isDeleted()) live.add(record);
        }
        return new QueryResult(live);
    }

    /**
     * The live records of the table when it was queried.
     */
    public static class QueryResult implements Iterable<DbxRecord> {

        private final List<DbxRecord> records;

        QueryResult(List<DbxRecord> records) {
            this.records = records;
        }

        @Override
        public Iterator<DbxRecord> iterator() {
            return records.iterator();
        }
    }
}
