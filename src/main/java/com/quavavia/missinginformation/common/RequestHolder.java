package com.quavavia.missinginformation.common;

import com.quavavia.missinginformation.model.UserProfile2;

import f.d0.d.DefaultConstructorMarker;
import f.d0.d.Intrinsics;
import f.d0.d.x;

import io.realm.Realm;

public final class RequestHolder {
    public static final RequestStore Companion = new RequestStore(null);

    public static final class RequestStore {

        private RequestStore() {
        }

        /**
         * Forwarding constructor, used only to create Companion.
         */
        public RequestStore(DefaultConstructorMarker marker) {
            this();
        }

        public final void clearUser() {
            // Each method opens its own Realm instance and closes it before returning.
            Realm realm = Realm.x0();
            realm.v0(new Realm.Transaction() {
                @Override
                public final void a(Realm realm) {
                    realm.u0(UserProfile2.class);
                }
            });
            realm.close();
        }

        public final UserProfile2 getUser() {
            Realm realm = Realm.x0();
            // Anonymous classes can only capture effectively final locals, so the result travels
            // out through this holder.
            final x<UserProfile2> ref = new x<>();
            ref.c = null;

            realm.v0(new Realm.Transaction() {
                @Override
                public final void a(Realm realm) {
                    UserProfile2 user = realm.H0(UserProfile2.class).d();
                    if (user != null) {
                        ref.c = realm.j0(user);
                    }
                }
            });

            realm.close();
            return ref.c;
        }

        /**
         * Returns an empty string when no user is stored. String concatenation turns a null first
         * or last name into the text "null".
         */
        public final String getFullName() {
            String fullName = "";

            UserProfile2 user = getUser();

            if (user != null) {
                String firstName = user.getFirstName();
                String lastName = user.getLastName();
                fullName = firstName + " " + lastName;
            }

            return fullName;
        }

        public final void saveUser(final UserProfile2 user) {
            Intrinsics.c(user, "user");

            Realm realm = Realm.x0();

            realm.v0(new Realm.Transaction() {
                @Override
                public final void a(Realm realm) {
                    // Both calls run inside the same Transaction.
                    realm.u0(UserProfile2.class);
                    realm.D0(user);
                }
            });

            realm.close();
        }

        public final void deleteUser(final UserProfile2 user) {
            Intrinsics.c(user, "user");

            Realm realm = Realm.x0();
            realm.v0(new Realm.Transaction() {
                @Override
                public final void a(Realm realm) {
                    realm.E0(user);
                }
            });
            realm.close();
        }
    }

}
