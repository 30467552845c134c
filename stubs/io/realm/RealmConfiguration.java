/* Stand-in for Realm Java's RealmConfiguration: names the database file under the app's files folder. */
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final String path;
    private final byte[] encryptionKey;

    private RealmConfiguration(String path, byte[] encryptionKey) {
        this.path = path;
        this.encryptionKey = encryptionKey;
    }

    public String getPath() {
        return path;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public static class Builder {
        private String name = "default.realm";
        private byte[] key;

        public Builder schemaVersion(long version) {
            // Ignored, as is deleteRealmIfMigrationNeeded; Realm uses both when a stored schema
            // differs.
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            // Realm requires a 64-byte key; this stub does not check the length.
            this.key = key;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.filesDir(), name).getAbsolutePath(), key);
        }
    }
}
