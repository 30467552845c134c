package com.quavavia.missinginformation.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import io.realm.w;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Keeps the Realm key in encrypted shared preferences and opens the app database encrypted.
 */
public final class RealmEncryptionManager {
    private final b.p.a.b_2 masterKey;
    private final SharedPreferences encryptedPreferences;
    private final Context context;

    /**
     * Realm encryption keys are 64 bytes. The key is saved as Base64 and returned directly, since
     * apply writes in the background.
     */
    private final byte[] generateRealmKey() {
        byte[] key = new byte[64];
        (new SecureRandom()).nextBytes(key);
        String stringKey = Base64.encodeToString(key, 0);
        SharedPreferences.Editor editor = encryptedPreferences.edit();
        editor.putString("realm_key", stringKey);
        editor.apply();
        return key;
    }

    /**
     * A missing or empty stored value produces a new key. A new key cannot open a file encrypted
     * with an earlier one.
     */
    private final byte[] getRealmKey() {
        String stringKey = encryptedPreferences.getString("realm_key", "");
        if (TextUtils.isEmpty(stringKey)) {
            return this.generateRealmKey();
        }
        byte[] key = Base64.decode(stringKey, 0);
        return key;
    }

    // Copies an existing unencrypted database into the encrypted file and removes the original
    private final void migrateRealm(w unencryptedConfig, w encryptedConfig) {
        io.realm.t unencryptedRealm = null;
        File unencryptedFile = new File(unencryptedConfig.k());
        File encryptedFile = new File(encryptedConfig.k());
        // Runs only while the encrypted file does not exist yet and the plain one does, so the
        // copy happens once.
        if (!encryptedFile.exists() && unencryptedFile.exists()) {
            try {
                unencryptedRealm = io.realm.t.z0(unencryptedConfig);
                unencryptedRealm.d0(encryptedFile, encryptedConfig.g());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (unencryptedRealm != null) {
                    unencryptedRealm.close();
                    unencryptedFile.delete();
                }

            }
        }

    }

    /**
     * Both configs come from one builder. The second differs only in its new name and the added
     * key.
     */
    public final void initRealm() {
        String realmName = "appdata_db";
        io.realm.t.B0(this.context);
        w.a_2 builder = new w.a_2();
        builder.f(3L);
        builder.b();
        builder.e(realmName);
        w unencryptedConfig = builder.a();
        byte[] key = this.getRealmKey();
        realmName = "appdata_db_secure";
        builder.e(realmName);
        builder.c(key);
        w encryptedConfig = builder.a();
        // This must run before the encrypted Realm is opened below. Opening it creates its file,
        // and migrateRealm skips once that file exists.
        this.migrateRealm(unencryptedConfig, encryptedConfig);
        io.realm.t.z0(encryptedConfig);
        io.realm.t.G0(encryptedConfig);
    }

    public RealmEncryptionManager(Context context) {
        super();
        this.context = context;
        // This is the default alias of androidx security. Changing the alias or scheme leaves the
        // existing prefs and the stored Realm key unreadable.
        b.p.a.b_2.b_3 masterKeyBuilder = new b.p.a.b_2.b_3(this.context, "_androidx_security_master_key_");
        masterKeyBuilder.c(b.p.a.b_2.c_2.AES256_GCM);
        b.p.a.b_2 key = masterKeyBuilder.a();
        this.masterKey = key;
        // Preference keys are encrypted with AES256_SIV and values with AES256_GCM.
        SharedPreferences enctyptedPrefs = b.p.a.a_2.a(this.context, "secret_shared_prefs", this.masterKey, b.p.a.a_2.d_2.AES256_SIV, b.p.a.a_2.e_2.AES256_GCM);
        this.encryptedPreferences = enctyptedPrefs;
    }
}
