/* Stand-in for Realm Java's RealmList: a plain list, as the app only uses it unmanaged. */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
