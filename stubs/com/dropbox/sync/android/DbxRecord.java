/*
 * Stand-in for the Dropbox Sync SDK, which no package registry serves. Sign-in is a plain
 * stand-in; the datastore is a small working replacement kept in memory (see DbxCloud).
 */
package com.dropbox.sync.android;

import java.util.HashMap;
import java.util.Map;

/**
 * One record as a datastore client holds it. Changes stay in the client until its next sync.
 */
public class DbxRecord {

    private final DbxDatastore datastore;
    final String table;
    private final String id;
    final Map<String, Object> fields = new HashMap<>();
    boolean deleted;

    DbxRecord(DbxDatastore datastore, String table, String id) {
        this.datastore = datastore;
        this.table = table;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    private Object value(String name) {
        if (!fields.containsKey(name)) {
            throw new IllegalArgumentException("Record " + id + " has no field " + name);
        }
        return fields.get(name);
    }

    public String getString(String name) {
        return (String) value(name);
    }

    public long getLong(String name) {
        return (Long) value(name);
    }

    public DbxRecord set(String name, String value) {
        fields.put(name, value);
        datastore.changed(this);
        return this;
    }

    public DbxRecord set(String name, long value) {
        fields.put(name, value);
        datastore.changed(this);
        return this;
    }

    public DbxRecord setAll(DbxFields values) {
        fields.putAll(values.values);
        datastore.changed(this);
        return this;
    }

    public void deleteRecord() {
        deleted = true;
        fields.clear();
        datastore.changed(this);
    }
}
