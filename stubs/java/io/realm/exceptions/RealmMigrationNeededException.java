/*
 * Stand-in for the Realm SDK (io.realm, an object store), written for this project: Realm itself
 * needs a bytecode plugin and native libraries that do not run here.
 */
package io.realm.exceptions;

/**
 * Thrown by Realm.getInstance when the stored schema version differs from the configuration's and
 * the configuration does not allow deleting the store.
 */
public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String path, String message) {
        super(message + " (" + path + ")");
    }
}
