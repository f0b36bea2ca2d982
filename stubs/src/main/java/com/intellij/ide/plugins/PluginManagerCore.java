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

  /** Whether an installed plug-in is disabled; with none installed, none is. */
  public static boolean isDisabled(PluginId id) {
    return false;
  }

  /** Enables an installed plug-in; false, as there is none to enable. */
  public static boolean enablePlugin(PluginId id) {
    return false;
  }
}
