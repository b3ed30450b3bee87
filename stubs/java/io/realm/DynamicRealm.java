/*
 * Stand-in for the Realm SDK (io.realm, an object store), written for this project: Realm itself
 * needs a bytecode plugin and native libraries that do not run here.
 */
package io.realm;

/**
 * The store as handed to a RealmMigration. The app's migrations change no data, so it has no
 * members.
 */
public final class DynamicRealm {

    DynamicRealm() {
    }
}
