/*
 * Reports whether the web deployment plugin is usable: it must be installed, have a descriptor,
 * and that descriptor must be enabled.
 */
package com.jetbrains.php;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.extensions.PluginId;

public class PhpDeploymentAwareUtil {
  public static boolean isDeploymentPluginEnabled() {
    final PluginId pluginId = PluginId.getId("com.jetbrains.plugins.webDeployment");
    IdeaPluginDescriptor ideaPluginDescriptor = PluginManager.getPlugin(pluginId);
    // The checks short-circuit left to right, so a plugin that is not installed returns false
    // before its descriptor is examined.
    return PluginManager.isPluginInstalled(pluginId) && ideaPluginDescriptor != null && ideaPluginDescriptor.isEnabled();
  }
}
