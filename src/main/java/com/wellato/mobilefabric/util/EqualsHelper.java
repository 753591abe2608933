package com.wellato.mobilefabric.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Building blocks for equals and hashCode over a list of values.
 */
public final class EqualsHelper {

  private EqualsHelper() {
  }

  /**
   * TRUE for the same object, FALSE for null or another class, null when the values decide.
   */
  public static Boolean preCheckEquals(Object self, Object other) {
    if (self == other) {
      return Boolean.TRUE;
    }
    if (other == null || self.getClass() != other.getClass()) {
      return Boolean.FALSE;
    }
    return null;
  }

  /**
   * True when start is true and each pair (a1, b1, a2, b2, ...) is equal, nulls included.
   */
  public static boolean checkEquals(boolean start, Object... pairs) {
    boolean equal = start;
    for (int i = 0; equal && i < pairs.length; i += 2) {
      equal = Objects.equals(pairs[i], pairs[i + 1]);
    }
    return equal;
  }

  public static int buildHashCode(Object... values) {
    return Arrays.hashCode(values);
  }
}
