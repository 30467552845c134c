/*
 * Stand-in for Realm Java's Realm (Realm needs Android's native libraries and its build plugin, so it cannot run
 * here). It keeps Realm's class and method names and offers only what the app calls: one store per database file,
 * holding per class the objects written in transactions; objects go in and come out as copies, as with Realm's
 * unmanaged objects.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements java.io.Closeable {
    private static final Map<String, Map<Class<?>, List<Object>>> FILES = new HashMap<>();
    private static final Gson GSON = new Gson();
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final Map<Class<?>, List<Object>> tables;

    private Realm(RealmConfiguration configuration) {
        synchronized (FILES) {
            tables = FILES.computeIfAbsent(configuration.getPath(), path -> new HashMap<>());
        }
        try {
            new File(configuration.getPath()).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static File filesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return filesDir;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) and setDefaultConfiguration first");
        }
        return new Realm(defaultConfiguration);
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (tables) {
            // There is no rollback: if execute throws, the writes already made stay, while Realm
            // cancels the whole transaction.
            transaction.execute(this);
        }
    }

    private List<Object> table(Class<?> clazz) {
        synchronized (tables) {
            return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        table(clazz).clear();
    }

    public void insert(RealmObject object) {
        table(object.getClass()).add(copy(object));
    }

    public void insert(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects) {
            insert(object);
        }
    }

    public void insertOrUpdate(RealmObject object) {
        // A second insert of an object with the same key adds another copy, while Realm replaces
        // the stored object.
        insert(object);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((List<E>) (List<?>) new ArrayList<>(table(clazz)));
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        return copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    public void writeEncryptedCopyTo(File destination, byte[] key) throws IOException {
        // The key is ignored. The copy is kept in memory under the destination path and only an
        // empty file is made, whereas Realm writes an encrypted file.
        Map<Class<?>, List<Object>> copy = new HashMap<>();
        synchronized (tables) {
            for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        synchronized (FILES) {
            FILES.put(destination.getAbsolutePath(), copy);
        }
        if (!destination.exists() && !destination.createNewFile()) {
            throw new IOException("Cannot create " + destination);
        }
    }

    /**
     * Does nothing, while Realm releases the instance here.
     */
    @Override
    public void close() {
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        return object == null ? null : (E) GSON.fromJson(GSON.toJson(object), object.getClass());
    }
}
