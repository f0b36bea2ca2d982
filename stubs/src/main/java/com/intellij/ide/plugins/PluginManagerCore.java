// Stand-in for the IDE platform's PluginManagerCore: the installed plug-ins (here: no plug-in besides this one).
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import org.jetbrains.annotations.Nullable;

public final class PluginManagerCore {
  private PluginManagerCore() {
  }

  /** The descriptor of an installed plug-in; none is installed here. */
  public static @Nullable Object getPlugin(@Nullable PluginId id) {
    return null;
  }
}
