// Stand-in for the IDE platform's ModuleTypeWithWebFeatures: tells whether a module has the web features (none here).
package com.intellij.openapi.module;

public final class ModuleTypeWithWebFeatures {
  private ModuleTypeWithWebFeatures() {
  }

  public static boolean isAvailable(Module module) {
    return false;
  }
}
