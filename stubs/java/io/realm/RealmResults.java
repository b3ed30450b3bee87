/*
 * Stand-in for the Realm SDK (io.realm, an object store), written for this project: Realm itself
 * needs a bytecode plugin and native libraries that do not run here.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored objects a query matched, as a list fixed when the query ran (later writes do not
 * show in it; setters on its objects change the stored objects).
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Realm.Store store;

    RealmResults(Realm.Store store, List<E> objects) {
        super(objects);
        this.store = store;
    }

    /**
     * Removes the object at this position from the store and from this list. Must run inside a
     * transaction.
     */
    public void deleteFromRealm(int location) {
        store.checkInTransaction();
        store.delete(remove(location));
    }
}
