/*
 * Keeps one Realm instance over the file named by MessageName and uses it to save, update, delete
 * and query MessageDB rows. The constructor opens that file at schema version 0 and, if Realm asks
 * for a migration, retries after a no-op migration. All other methods reuse the instance, and
 * Realm instances are bound to the thread that opened them. Each write wraps its change in its own
 * begin/commit pair.
 */
package com.veldalin.database.realmutil;

import android.content.Context;

import com.veldalin.database.MessageDB;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.FileNotFoundException;
import java.util.List;

public class RealmMessageUtils {

    /**
     * Set once by the constructor and shared by every query and write below.
     */
    private Realm realm = null;

    public RealmMessageUtils(Context context) {
        final RealmConfiguration realmConfig = new RealmConfiguration.Builder(context)
                .name(MessageName)
                .schemaVersion(0)
                .build();

        if (realm == null) {
            // A RealmMigrationNeededException is handled below. If migrateRealm throws
            // FileNotFoundException, realm stays null.
            try {
                realm = Realm.getInstance(realmConfig);
            } catch (RealmMigrationNeededException e) {
                e.printStackTrace();
                try {
                    // The migration callback is empty, so stored data is left as is before the
                    // second getInstance call.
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

    public static final String MessageName = "message.realm";


    /**
     * copyToRealmOrUpdate overwrites a stored row with the same primary key or inserts a new one,
     * so saving the same message twice leaves one row.
     */
    public void saveMessage(MessageDB message) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(message);
        realm.commitTransaction();
    }

    /**
     * Matches on both id and userId and removes only the first match (index 0); an empty result
     * opens no transaction.
     */
    public void delete(String pictureId, String userId) {
        RealmResults<MessageDB> result = realm.where(MessageDB.class).equalTo("id", pictureId).equalTo("userId", userId).findAll();
        if (result != null && result.size() > 0) {
            realm.beginTransaction();
            result.deleteFromRealm(0);
            realm.commitTransaction();
        }
    }

    public void updataMessage(String pictureId, int sendStatus) {
        MessageDB message = realm.where(MessageDB.class).equalTo("id", pictureId).findFirst();
        // The transaction opens before the null check, so an unknown pictureId commits an empty
        // transaction; setSendType on the managed object has to run inside it to be written.
        realm.beginTransaction();
        if (message != null) {
            message.setSendType(sendStatus);
        }
        realm.commitTransaction();
    }


    /**
     * Returns the live RealmResults typed as List, so it reflects later writes and stays tied to
     * this realm and its thread.
     */
    public List<MessageDB> readMessage(String code) {
        return realm.where(MessageDB.class).equalTo("userId", code).findAll();
    }

    /**
     * 分页刷新数据
     */
    private void readMessage(List<MessageDB> mMessageList, String code, int from, int to) {
        RealmResults<MessageDB> result = realm.where(MessageDB.class)
                .equalTo("conversation_id", code)
                .between(MessageName, from, to).findAll();
        // An empty result leaves the caller's list as it was instead of clearing it.
        if (result != null && result.size() > 0) {
            mMessageList.clear();
            mMessageList.addAll(result);
        }
    }


}
