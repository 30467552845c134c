package com.quavavia.missinginformation.fragments;

import com.quavavia.missinginformation.model.CodeGroup;

import java.util.List;

/**
 * Runs inside the Realm callback. It replaces holder.element with the copied CodeGroup results, so the
 * caller can use them after closing the Realm.
 */
final class DocumentTypeLoader implements io.realm.Realm.Transaction {
    final kotlin.jvm.internal.Ref.ObjectRef holder;

    DocumentTypeLoader(kotlin.jvm.internal.Ref.ObjectRef holder) {
        this.holder = holder;
    }

    @Override
    public final void execute(io.realm.Realm realm)  {
        kotlin.jvm.internal.Ref.ObjectRef target = this.holder;
        List documentTypes = realm.copyFromRealm(realm.where(CodeGroup.class).findAll());
        target.element = documentTypes;

    }

}
