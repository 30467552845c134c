/*
 * Gson adapter mapping a RealmString to a bare JSON string and back: read takes the next string
 * token, and write emits getText as the value.
 */
package com.quavavia.missinginformation.model2;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class RealmStringTypeAdapter extends TypeAdapter<RealmString> {

	@Override public RealmString read(JsonReader reader) throws IOException {
		return new RealmString(reader.nextString());
	}

	@Override public void write(JsonWriter writer, RealmString value) throws IOException {
		writer.value(value.getText());
	}

}
