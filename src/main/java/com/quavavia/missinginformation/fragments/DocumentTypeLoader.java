package com.quavavia.missinginformation.fragments;

import com.quavavia.missinginformation.model.CodeGroup;

import java.util.List;

/**
 * Runs inside the Realm callback. It replaces holder.c with the copied CodeGroup results, so the
 * caller can use them after closing the Realm.
 */
final class DocumentTypeLoader implements io.realm.t.a_2 {
    final f.d0.d.x holder;

    DocumentTypeLoader(f.d0.d.x holder) {
        this.holder = holder;
    }

    @Override
    public final void a(io.realm.t realm)  {
        f.d0.d.x target = this.holder;
        List documentTypes = realm.l0(realm.H0(CodeGroup.class).c());
        target.c = documentTypes;

    }

}
