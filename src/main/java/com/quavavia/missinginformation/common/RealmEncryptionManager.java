/*
 * Sets up the app's Realm database as an encrypted file whose key is kept in encrypted shared
 * preferences. The constructor builds the master key and opens those preferences. initRealm then
 * fetches or creates the database key, moves any older unencrypted database into the encrypted
 * file, and makes the encrypted configuration the default. Construction must succeed before
 * initRealm is called, because initRealm reads the preferences.
 */
package com.quavavia.missinginformation.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public final class RealmEncryptionManager {
    private final MasterKey masterKey;
    private final SharedPreferences encryptedPreferences;
    private final Context context;

    /**
     * Fills 64 random bytes, the key length Realm needs for encryption, and stores them
     * Base64-encoded under realm_key. The apply call writes in the background, and the raw bytes
     * are returned at once.
     */
    private final byte[] generateRealmKey() {
        byte[] key = new byte[64];
        (new SecureRandom()).nextBytes(key);
        String stringKey = Base64.encodeToString(key, Base64.DEFAULT);
        SharedPreferences.Editor editor = encryptedPreferences.edit();
        editor.putString("realm_key", stringKey);
        editor.apply();
        return key;
    }

    private final byte[] getRealmKey() {
        // When nothing is stored under realm_key, a new key is made and saved. Otherwise the
        // stored text is decoded back to the same bytes, so the same encrypted file can be
        // reopened.
        String stringKey = encryptedPreferences.getString("realm_key", "");
        if (TextUtils.isEmpty(stringKey)) {
            return this.generateRealmKey();
        }
        return Base64.decode(stringKey, Base64.DEFAULT);
    }

    // Copies an existing unencrypted database into the encrypted file and removes the original
    // once the copy is written; after a failed copy the original stays.
    private final void migrateRealm(RealmConfiguration unencryptedConfig, RealmConfiguration encryptedConfig) {
        Realm unencryptedRealm = null;
        boolean copied = false;
        File unencryptedFile = new File(unencryptedConfig.getPath());
        File encryptedFile = new File(encryptedConfig.getPath());
        // The copy runs only when the encrypted file does not exist yet and an old unencrypted
        // file does. In every other case the method does nothing.
        if (!encryptedFile.exists() && unencryptedFile.exists()) {
            try {
                unencryptedRealm = Realm.getInstance(unencryptedConfig);
                unencryptedRealm.writeEncryptedCopyTo(encryptedFile, encryptedConfig.getEncryptionKey());
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (unencryptedRealm != null) {
                    unencryptedRealm.close();
                    if (copied) unencryptedFile.delete();
                }

            }
        }

    }

    public final void initRealm() {
        String realmName = "appdata_db";
        Realm.init(this.context);
        // One builder yields both configurations, so both share schema version 3 and
        // delete-if-migration-needed. Only the name and the key change for the second one.
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(3L);
        builder.deleteRealmIfMigrationNeeded();
        builder.name(realmName);
        RealmConfiguration unencryptedConfig = builder.build();
        byte[] key = this.getRealmKey();
        realmName = "appdata_db_secure";
        builder.name(realmName);
        builder.encryptionKey(key);
        RealmConfiguration encryptedConfig = builder.build();
        // Migration must run before the encrypted Realm is opened. Opening creates the encrypted
        // file, and migrateRealm skips the copy once that file exists.
        this.migrateRealm(unencryptedConfig, encryptedConfig);
        Realm.getInstance(encryptedConfig);
        Realm.setDefaultConfiguration(encryptedConfig);
    }

    public RealmEncryptionManager(Context context) throws GeneralSecurityException, IOException {
        super();
        this.context = context;
        MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(this.context, MasterKey.DEFAULT_MASTER_KEY_ALIAS);
        masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
        this.masterKey = masterKeyBuilder.build();
        this.encryptedPreferences = EncryptedSharedPreferences.create(this.context, "secret_shared_prefs", this.masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }
}
