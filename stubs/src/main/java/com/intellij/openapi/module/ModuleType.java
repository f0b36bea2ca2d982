// Stand-in for the IDE platform's ModuleType: the kind of a module, known by its id.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public class ModuleType {
  private final String myId;

  protected ModuleType(@NotNull String id) {
    myId = id;
  }

  public @NotNull String getId() {
    return myId;
  }

  /** The module's type; the stand-in knows only plain web modules. */
  public static @NotNull ModuleType get(@NotNull Module module) {
    return new ModuleType("WEB_MODULE");
  }
}
