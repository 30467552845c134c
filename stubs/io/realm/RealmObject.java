/* Stand-in for Realm Java's RealmObject: a plain base class; the stand-in Realm keeps unmanaged copies. */
package io.realm;

public abstract class RealmObject {
}
