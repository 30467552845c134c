/*
 * Realm-persisted wrapper holding one nullable string; the no-argument constructor stores null,
 * and getText returns the stored value unchanged.
 */
package com.quavavia.missinginformation.model2;

import io.realm.RealmObject;

public class RealmString extends RealmObject {

	private String value;

	@SuppressWarnings("unused") public RealmString() {
		this(null);
	}

	@SuppressWarnings("WeakerAccess") public RealmString(String value) {
		this.value = value;
	}

	public String getText() {
		return value;
	}

}
