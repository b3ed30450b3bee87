/*
 * Stand-in for the Realm SDK (io.realm, an object store), written for this project: Realm itself
 * needs a bytecode plugin and native libraries that do not run here.
 */
package io.realm;

import android.content.Context;

import java.io.File;

/**
 * Names a store: the file &lt;files dir&gt;/&lt;name&gt; and the schema version expected in it.
 */
public class RealmConfiguration {

    final File file;
    final long schemaVersion;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        file = new File(builder.directory, builder.name);
        schemaVersion = builder.schemaVersion;
        deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {

        private final File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private boolean deleteRealmIfMigrationNeeded;

        /**
         * The store is kept in the app's files dir.
         */
        public Builder(Context context) {
            directory = context.getFilesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        /**
         * A store written under another schema version is emptied instead of needing a migration.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
