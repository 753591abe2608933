package com.solvavo.middleware.utilities;

import com.solvavo.middleware.exceptions.Opstatus;

public final class FabricRuntimeExceptionUtil {

  private FabricRuntimeExceptionUtil() {
  }

  /**
   * Throws a runtime exception whose message is the opstatus, with the cause.
   */
  public static void throwFabricRuntimeException(Opstatus opstatus, Throwable cause) {
    throw new IllegalStateException(opstatus.name(), cause);
  }
}
