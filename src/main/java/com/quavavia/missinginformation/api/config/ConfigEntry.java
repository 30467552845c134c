/*
 * Holds one key and value pair that Gson reads from the configKey and configValue JSON fields,
 * each an empty string when absent.
 */
package com.quavavia.missinginformation.api.config;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public final class ConfigEntry {
    @SerializedName("configKey")
    private String key = "";
    @SerializedName("configValue")
    private String value = "";

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }
}
