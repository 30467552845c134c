/* Stand-in for Realm Java's RealmQuery: the app only reads whole tables. */
package io.realm;

import java.util.List;

/**
 * Only whole tables; Realm also filters.
 */
public class RealmQuery<E> {
    private final List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(rows);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
