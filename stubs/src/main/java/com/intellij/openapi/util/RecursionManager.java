// Stand-in for the IDE platform's RecursionManager: makes recursion guards.
package com.intellij.openapi.util;

public final class RecursionManager {
  private RecursionManager() {
  }

  public static RecursionGuard createGuard(String id) {
    return new RecursionGuard();
  }
}
