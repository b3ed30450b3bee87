/*
 * Applies the same pattern to UserDB rows in the file named by UserName. The constructor opens one
 * Realm at schema version 0 and, when a migration is required, falls back to a no-op migration and
 * a second open. The methods then save, list and look up users through that shared, thread-bound
 * instance.
 */
package com.veldalin.database.realmutil;

import android.content.Context;

import com.veldalin.database.UserDB;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.FileNotFoundException;
import java.util.List;

public class RealmUserUtils {

    public static final String UserName = "users.realm";
    private Realm realm = null;

    public RealmUserUtils(Context context) {
        final RealmConfiguration realmConfig = new RealmConfiguration.Builder(context)
                .name(UserName)
                .schemaVersion(0)
                .build();

        if (realm == null) {
            // A missing migration is handled below. The empty callback alters no data.
            try {
                realm = Realm.getInstance(realmConfig);
            } catch (RealmMigrationNeededException e) {
                e.printStackTrace();
                try {
                    Realm.migrateRealm(realmConfig, new RealmMigration() {
                        @Override
                        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                        }
                    });
                    realm = Realm.getInstance(realmConfig);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public Realm getRealm() {
        return realm;
    }

    public void saveUser(UserDB userInfo) {
        realm.beginTransaction();
        // Inserts the user, or overwrites the stored row with the same primary key, inside one
        // transaction.
        realm.copyToRealmOrUpdate(userInfo);
        realm.commitTransaction();
    }

    /**
     * Replaces the caller's list contents with every stored user; when the table is empty, the
     * list keeps whatever it already held.
     */
    public void readUser(List<UserDB> userList) {
        RealmResults<UserDB> result = realm.where(UserDB.class).findAll();
        if (result != null && result.size() > 0) {
            userList.clear();
            userList.addAll(result);
        }
    }

    /**
     * Gives the first row whose user_id equals uid, or null when none matches; the returned object
     * is managed by this realm.
     */
    public UserDB findUserByID(String uid) {
        return realm.where(UserDB.class).equalTo("user_id", uid).findFirst();
    }

    private void readUser(List<UserDB> userList, int from, int to) {
        RealmResults<UserDB> result = realm.where(UserDB.class)
                .between(UserName, from, to).findAll();
        if (result != null && result.size() > 0) {
            userList.clear();
            userList.addAll(result);
        }
    }
}
