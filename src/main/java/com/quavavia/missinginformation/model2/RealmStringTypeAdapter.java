package com.quavavia.missinginformation.model2;

import c.d.c.a0.a_2;
import c.d.c.a0.c_2;
import c.d.c.v;

import java.io.IOException;

public final class RealmStringTypeAdapter extends v<RealmString> {

	@Override public RealmString b(a_2 reader) {
		return new RealmString(reader.j0());
	}

	/**
	 * value must not be null; a null here throws before anything is written.
	 */
	@Override public void d(c_2 writer, RealmString value) throws IOException {
		writer.n0(value.getText());
	}

}
