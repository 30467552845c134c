package com.quavavia.missinginformation.model2;

import c.d.c.b_2;
import c.d.c.c_2;

import io.realm.b0;

public final class RealmExclusionStrategy implements b_2 {

	// skips fields whose attribute class is the Realm base class
	@Override public boolean b(c_2 attrs) {
		return attrs.a() == b0.class;
	}

	/**
	 * Answers false for every class passed in, whatever it is.
	 */
	@Override public boolean a(Class<?> clazz) {
		return false;
	}

}
