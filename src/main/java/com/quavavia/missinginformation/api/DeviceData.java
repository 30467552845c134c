/*
 * Describes the running device by model and OS version for JSON output; the no-argument
 * constructor fills both from android.os.Build.
 */
package com.quavavia.missinginformation.api;

import android.os.Build;

public final class DeviceData {
  @com.google.gson.annotations.SerializedName("model")
  private final String model;

  /**
   * With the defaults this holds the SDK level as decimal text, such as "33", not a release name.
   */
  @com.google.gson.annotations.SerializedName("osVersion")
  private final String osVersion;

  public DeviceData() {
    // Mask 3 sets both bits: 3 & 1 and 3 & 2 are non-zero, so the null arguments are replaced by
    // Build.MODEL and the SDK level.
    this(null, null, 3, null);
  }

  public DeviceData(final String model, final String osVersion) {
    super();
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(model, "model");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(osVersion, "osVersion");
    this.model = model;
    this.osVersion = osVersion;
  }

  // Default-argument constructor: bit 1 fills in the device model, bit 2 the SDK version
  public DeviceData(String model, String osVersion, int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
    // A bit left clear keeps the passed value, which the two-argument constructor then checks for
    // null; the marker argument is not read.
    this((defaultsMask & 1) != 0 ? Build.MODEL : model,
        (defaultsMask & 2) != 0 ? String.valueOf(Build.VERSION.SDK_INT) : osVersion);
  }

  @Override
  public boolean equals(final Object other) {
    if (this != other) {
      if (other instanceof DeviceData) {
        DeviceData that = (DeviceData) other;
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.model, that.model)
                && kotlin.jvm.internal.Intrinsics.areEqual(this.osVersion, that.osVersion)) {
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
    int result = (this.model != null ? this.model.hashCode() : 0) * 31;
    return result + (this.osVersion != null ? this.osVersion.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "DeviceData(model=" + this.model + ", osVersion=" + this.osVersion + ")";
  }
}
