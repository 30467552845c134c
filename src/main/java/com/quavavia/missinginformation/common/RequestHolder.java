/*
 * Gives static access to the stored UserProfile2 records in Realm through the Companion instance.
 * Each method opens the default Realm, runs one transaction and closes it before returning.
 * saveUser deletes every profile before inserting the given one, whereas insertOrUpdateUser leaves
 * other profiles in place. getUser returns a detached copy of the first profile, or null if none
 * is stored.
 */
package com.quavavia.missinginformation.common;

import com.quavavia.missinginformation.model.UserProfile2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import io.realm.Realm;

public final class RequestHolder {
    public static final RequestStore Companion = new RequestStore(null);

    public static final class RequestStore {

        private RequestStore() {
        }

        /**
         * Lets the static Companion field be built; the marker argument is ignored.
         */
        public RequestStore(DefaultConstructorMarker marker) {
            this();
        }

        public final void clearUser() {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm realm) {
                    realm.delete(UserProfile2.class);
                }
            });
            realm.close();
        }

        public final UserProfile2 getUser() {
            Realm realm = Realm.getDefaultInstance();
            final Ref.ObjectRef<UserProfile2> ref = new Ref.ObjectRef<>();
            ref.element = null;

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm realm) {
                    UserProfile2 user = realm.where(UserProfile2.class).findFirst();
                    if (user != null) {
                        // copyFromRealm detaches the object, which keeps it readable after
                        // realm.close below.
                        ref.element = realm.copyFromRealm(user);
                    }
                }
            });

            realm.close();
            return ref.element;
        }

        public final String getFullName() {
            String fullName = "";

            UserProfile2 user = getUser();

            if (user != null) {
                String firstName = user.getFirstName();
                String lastName = user.getLastName();
                // Returns the empty string when no profile exists; a null name part appears as the
                // text "null" through string concatenation.
                fullName = firstName + " " + lastName;
            }

            return fullName;
        }

        public final void saveUser(final UserProfile2 user) {
            Intrinsics.checkNotNullParameter(user, "user");

            Realm realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm realm) {
                    realm.delete(UserProfile2.class);
                    realm.insert(user);
                }
            });

            realm.close();
        }

        public final void insertOrUpdateUser(final UserProfile2 user) {
            Intrinsics.checkNotNullParameter(user, "user");

            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm realm) {
                    realm.insertOrUpdate(user);
                }
            });
            realm.close();
        }
    }

}
