// Stand-in for the IDE platform's PluginId: the id of a plug-in.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginId {
  private static final Map<String, PluginId> IDS = new ConcurrentHashMap<>();
  private final String myIdString;

  private PluginId(@NotNull String idString) {
    myIdString = idString;
  }

  public static @NotNull PluginId getId(@NotNull String idString) {
    return IDS.computeIfAbsent(idString, PluginId::new);
  }

  public @NotNull String getIdString() {
    return myIdString;
  }

  @Override
  public String toString() {
    return myIdString;
  }
}
