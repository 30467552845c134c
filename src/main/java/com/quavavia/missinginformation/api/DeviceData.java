package com.quavavia.missinginformation.api;

import android.os.Build;

/**
 * Both fields are final and set only through the two-argument constructor.
 */
public final class DeviceData {
  @c.d.c.x.c_2("model")
  private final String model;

  @c.d.c.x.c_2("osVersion")
  private final String osVersion;

  public DeviceData() {
    // Mask 3 is 1|2, so both nulls are replaced and neither one reaches the checks below.
    this((String)null, (String)null, 3, (f.d0.d.g_2)null);
  }

  public DeviceData(final String model, final String osVersion) {
    super();
    f.d0.d.j_2.c(model, "model");
    f.d0.d.j_2.c(osVersion, "osVersion");
    this.model = model;
    this.osVersion = osVersion;
  }

  // Default-argument constructor: bit 1 fills in the device model, bit 2 the SDK version
  public DeviceData(String model, String osVersion, int defaultsMask, f.d0.d.g_2 marker) {
    // The marker argument is never read. osVersion holds the SDK level as a decimal string, so
    // level 30 becomes "30".
    this((defaultsMask & 1) != 0 ? Build.MODEL : model,
        (defaultsMask & 2) != 0 ? String.valueOf(Build.VERSION.SDK_INT) : osVersion);
  }

  @Override
  public boolean equals(final Object other) {
    if (this != other) {
      if (other instanceof DeviceData) {
        DeviceData that = (DeviceData) other;
        if (f.d0.d.j_2.a(this.model, that.model)
                && f.d0.d.j_2.a(this.osVersion, that.osVersion)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  /**
   * Computed as h(model)*31 + h(osVersion). It must use the same two fields as equals.
   */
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
