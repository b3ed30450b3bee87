/*
 * Stand-in for the Realm SDK (io.realm, an object store), written for this project: Realm itself
 * needs a bytecode plugin and native libraries that do not run here.
 */
package io.realm;

/**
 * Base class of stored objects. Its subclass is the table; its non-static fields are the columns.
 * It has no members, so Jackson and Parcelable code see only the subclass's own properties.
 */
public abstract class RealmObject {
}
