/*
 * Stand-in for the Realm SDK (io.realm, an object store), written for this project: Realm itself
 * needs a bytecode plugin and native libraries that do not run here.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Conditions on one table, all of which must hold. A field the class does not have, or of the
 * wrong type, fails at once with IllegalArgumentException, as in Realm.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    private final Class<E> type;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object[]> values = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> type) {
        this.store = store;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = Realm.Store.field(type, fieldName);
        if (field.getType() != String.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a String");
        }
        fields.add(field);
        values.add(new Object[]{value});
        return this;
    }

    /**
     * Matches values from..to, both included.
     */
    public RealmQuery<E> between(String fieldName, int from, int to) {
        Field field = Realm.Store.field(type, fieldName);
        Class<?> t = field.getType();
        if (t != int.class && t != long.class && t != short.class && t != byte.class
                && t != Integer.class && t != Long.class && t != Short.class && t != Byte.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not an integer");
        }
        fields.add(field);
        values.add(new Object[]{(long) from, (long) to});
        return this;
    }

    /**
     * A snapshot of the matching stored objects, in insertion order.
     */
    public RealmResults<E> findAll() {
        return find(false);
    }

    /**
     * The first matching stored object, or null.
     */
    public E findFirst() {
        RealmResults<E> results = find(true);
        return results.isEmpty() ? null : results.get(0);
    }

    private RealmResults<E> find(boolean first) {
        List<E> matches = new ArrayList<>();
        store.lock.lock();
        try {
            for (Object object : store.table(type).values()) {
                if (matches(object)) {
                    matches.add(type.cast(object));
                    if (first) {
                        break;
                    }
                }
            }
        } finally {
            store.lock.unlock();
        }
        return new RealmResults<>(store, matches);
    }

    private boolean matches(Object object) {
        for (int i = 0; i < fields.size(); i++) {
            Object value = Realm.Store.get(fields.get(i), object);
            Object[] condition = values.get(i);
            if (condition.length == 1) {
                if (condition[0] == null ? value != null : !condition[0].equals(value)) {
                    return false;
                }
            } else {
                if (value == null) {
                    return false;
                }
                long v = ((Number) value).longValue();
                if (v < (Long) condition[0] || v > (Long) condition[1]) {
                    return false;
                }
            }
        }
        return true;
    }
}
