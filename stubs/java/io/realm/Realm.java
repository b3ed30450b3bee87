/*
 * Stand-in for the Realm SDK (io.realm, an object store), written for this project: Realm itself
 * needs a bytecode plugin and native libraries that do not run here.
 */
package io.realm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One open store. Every instance of the same configuration file shares one in-memory store; each
 * class of stored object is a table of objects keyed by its @PrimaryKey field, in insertion order.
 * Objects returned by queries are the stored objects themselves. A commit writes the whole store
 * to its file as JSON: {"schemaVersion": n, "tables": {"class name": [{field: value, ...}, ...]}}.
 */
public final class Realm {

    private static final Map<String, Store> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Opens the store. A store written under another schema version is emptied when the
     * configuration allows it, and otherwise needs Realm.migrateRealm first.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        Store store = open(configuration);
        store.lock.lock();
        try {
            // Only the version number is compared here, unlike Realm, which also throws
            // RealmMigrationNeededException when a model class's fields differ from the stored
            // schema at the same version.
            if (store.version != configuration.schemaVersion) {
                if (!configuration.deleteRealmIfMigrationNeeded) {
                    throw new RealmMigrationNeededException(store.file.getPath(), "Schema version "
                            + store.version + " needs a migration to " + configuration.schemaVersion);
                }
                store.tables.clear();
                store.version = configuration.schemaVersion;
                store.save();
            }
        } finally {
            store.lock.unlock();
        }
        return new Realm(store);
    }

    public static void migrateRealm(RealmConfiguration configuration, RealmMigration migration)
            throws FileNotFoundException {
        if (!configuration.file.exists()) {
            throw new FileNotFoundException("Cannot migrate a Realm file that doesn't exist: "
                    + configuration.file.getPath());
        }
        Store store = open(configuration);
        store.lock.lock();
        try {
            migration.migrate(new DynamicRealm(), store.version, configuration.schemaVersion);
            store.version = configuration.schemaVersion;
            store.save();
        } finally {
            store.lock.unlock();
        }
    }

    private static Store open(RealmConfiguration configuration) {
        synchronized (STORES) {
            String path = configuration.file.getAbsolutePath();
            Store store = STORES.get(path);
            if (store == null) {
                store = new Store(configuration.file, configuration.schemaVersion);
                STORES.put(path, store);
            }
            return store;
        }
    }

    /**
     * Takes the store's write lock; other threads' reads and writes wait until the commit.
     */
    public void beginTransaction() {
        // Instances have no thread check here, unlike Realm, which throws IllegalStateException
        // when an instance is used from a thread other than the one that opened it.
        if (store.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.lock.lock();
    }

    /**
     * Writes the store to its file and releases the write lock.
     */
    public void commitTransaction() {
        store.checkInTransaction();
        try {
            store.save();
        } finally {
            store.lock.unlock();
        }
    }

    /**
     * Inserts a copy of the object, or copies its fields onto the stored object with the same
     * primary key. Returns the stored object.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        store.checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Class<?> type = object.getClass();
        Object key = Store.get(Store.primaryKey(type), object);
        Map<Object, Object> table = store.table(type);
        Object managed = table.get(key);
        if (managed == null) {
            managed = Store.newInstance(type);
            table.put(key, managed);
        }
        // Field values are copied by reference, so a linked RealmObject is shared with the caller
        // and not stored in its own table, unlike Realm, which copies linked objects into their
        // tables too.
        for (Field field : Store.fields(type)) {
            Store.set(field, managed, Store.get(field, object));
        }
        @SuppressWarnings("unchecked") E result = (E) managed;
        return result;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Releases this instance. The store stays open for the other instances and is already on disk.
     */
    public void close() {
    }

    /**
     * The in-memory store behind one file, guarded by one lock.
     */
    static final class Store {

        private static final ObjectMapper MAPPER = new ObjectMapper();

        final File file;
        final ReentrantLock lock = new ReentrantLock();
        final Map<Class<?>, LinkedHashMap<Object, Object>> tables = new LinkedHashMap<>();
        long version;

        Store(File file, long version) {
            this.file = file;
            this.version = version;
            if (file.exists()) {
                load();
            } else {
                save();
            }
        }

        LinkedHashMap<Object, Object> table(Class<?> type) {
            LinkedHashMap<Object, Object> table = tables.get(type);
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(type, table);
            }
            return table;
        }

        void checkInTransaction() {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException(
                        "Changing Realm data can only be done from inside a transaction.");
            }
        }

        void delete(Object object) {
            for (Iterator<Object> it = table(object.getClass()).values().iterator(); it.hasNext(); ) {
                if (it.next() == object) {
                    it.remove();
                    return;
                }
            }
        }

        void save() {
            Map<String, Object> json = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, Object>> table : tables.entrySet()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object object : table.getValue().values()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Field field : fields(table.getKey())) {
                        row.put(field.getName(), get(field, object));
                    }
                    rows.add(row);
                }
                json.put(table.getKey().getName(), rows);
            }
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("schemaVersion", version);
            root.put("tables", json);
            try {
                MAPPER.writeValue(file, root);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }

        private void load() {
            try {
                JsonNode root = MAPPER.readTree(file);
                version = root.path("schemaVersion").asLong();
                Iterator<Map.Entry<String, JsonNode>> it = root.path("tables").fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> entry = it.next();
                    Class<?> type = Class.forName(entry.getKey(), false, Realm.class.getClassLoader());
                    Field key = primaryKey(type);
                    for (JsonNode row : entry.getValue()) {
                        Object object = newInstance(type);
                        for (Field field : fields(type)) {
                            if (row.hasNonNull(field.getName())) {
                                set(field, object, MAPPER.treeToValue(row.get(field.getName()), field.getType()));
                            }
                        }
                        table(type).put(get(key, object), object);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }

        /**
         * The columns: every non-static, non-transient field of the class and its superclasses
         * below RealmObject.
         */
        static List<Field> fields(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        }

        static Field field(Class<?> type, String name) {
            for (Field field : fields(type)) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
            throw new IllegalArgumentException("Field '" + name + "' does not exist in " + type.getSimpleName());
        }

        static Field primaryKey(Class<?> type) {
            for (Field field : fields(type)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
            throw new IllegalArgumentException(type.getSimpleName() + " has no @PrimaryKey");
        }

        static Object newInstance(Class<?> type) {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(type.getName() + " needs a public no-arg constructor", e);
            }
        }

        static Object get(Field field, Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static void set(Field field, Object object, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
