package com.quavavia.missinginformation.model2;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import io.realm.RealmObject;

public final class RealmExclusionStrategy implements ExclusionStrategy {

	// skips fields whose attribute class is the Realm base class
	@Override public boolean shouldSkipField(FieldAttributes attrs) {
		return attrs.getDeclaringClass() == RealmObject.class;
	}

	/**
	 * Answers false for every class passed in, whatever it is.
	 */
	@Override public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}

}
