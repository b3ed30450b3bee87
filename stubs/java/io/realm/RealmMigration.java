/*
 * Stand-in for the Realm SDK (io.realm, an object store), written for this project: Realm itself
 * needs a bytecode plugin and native libraries that do not run here.
 */
package io.realm;

/**
 * Called by Realm.migrateRealm to bring a store from its stored schema version to the new one.
 */
public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
