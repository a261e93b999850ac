/*
 * Stand-in for the Dropbox Sync SDK, which no package registry serves. Sign-in is a plain
 * stand-in; the datastore is a small working replacement kept in memory (see DbxCloud).
 */
package com.dropbox.sync.android;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of field values to write into a record with DbxRecord.setAll.
 */
public class DbxFields {

    final Map<String, Object> values = new HashMap<>();

    public DbxFields set(String name, String value) {
        values.put(name, value);
        return this;
    }

    public DbxFields set(String name, long value) {
        values.put(name, value);
        return this;
    }
}
