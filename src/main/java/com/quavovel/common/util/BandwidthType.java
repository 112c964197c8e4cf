/*
 * Names three bandwidth classes, each supplying a display description and a default rate, and
 * turns a description string back into its constant.
 */
package com.quavovel.common.util;

public enum BandwidthType {
  CORPORATE {
    public String description() {
      return "MaxMind: Corporate";
    }

    public long defaultRate() {
      return 900000;
    }
  },
  BROADBAND {
    public String description() {
      return "MaxMind: Broadband";
    }

    public long defaultRate() {
      return 300000;
    }
  },

  DIALUP {
    public String description() {
      return "MaxMind: Dial-up";
    }

    public long defaultRate() {
      return 48000;
    }
  };

  /**
   * return the description
   */
  public abstract String description();

  /***
   * get the default data rate
   */
  public abstract long defaultRate();

  public static BandwidthType fromDescription(String value) {
    return fromDescription(value, null);
  }

  /**
   * Matching ignores case, so "maxmind: broadband" yields BROADBAND; an unmatched or null value
   * returns the supplied default, which the one-argument overload passes as null.
   */
  public static BandwidthType fromDescription(String value, BandwidthType defaultBandWidth) {
    for (BandwidthType bwt : BandwidthType.values()) {
      if (bwt.description().equalsIgnoreCase(value)) {
        return bwt;
      }
    }
    return defaultBandWidth;
  }

}
