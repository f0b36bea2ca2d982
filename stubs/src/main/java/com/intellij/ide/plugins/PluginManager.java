// Stand-in for the IDE platform's PluginManager: which other plug-ins are installed; here, none is.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginManager {
  private static final PluginManager INSTANCE = new PluginManager();

  public static @NotNull PluginManager getInstance() {
    return INSTANCE;
  }

  /** The descriptor of an installed plug-in; no other plug-in is installed next to this one. */
  public static @Nullable IdeaPluginDescriptor getPlugin(@Nullable PluginId id) {
    return null;
  }

  public static boolean isPluginInstalled(@Nullable PluginId id) {
    return false;
  }
}
