/*
 * Wraps the list of configuration entries parsed from the configProperties key, with equality and
 * hashing handed to the list itself.
 */
package com.quavavia.missinginformation.api;

import com.quavavia.missinginformation.api.config.ConfigEntry;

import java.util.List;

public final class ConfigurationResponse {
  @com.google.gson.annotations.SerializedName("configProperties")
  private List<ConfigEntry> properties;

  /**
   * Returns the stored list itself, or null when the key was absent from the JSON, since the field
   * has no initializer.
   */
  public final List<ConfigEntry> getProperties() {
    return this.properties;
  }

  @Override
  public boolean equals(final Object other) {
    if (this != other) {
      if (other instanceof ConfigurationResponse) {
        ConfigurationResponse that = (ConfigurationResponse) other;
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.properties, that.properties)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  @Override
  public int hashCode() {
    // A null list hashes to 0; otherwise List.hashCode combines the entries in order, so equal
    // lists in the same order give equal hashes.
    List<ConfigEntry> properties = this.properties;
    int result;
    if (properties != null) {
      result = properties.hashCode();
    } else {
      result = 0;
    }

    return result;
  }

  @Override
  public String toString() {
    return "ConfigurationResponse(properties="
      + this.properties
      + ")";
  }
}
