// Stand-in for the IDE platform's IdeaPluginDescriptor: what is known of an installed plug-in.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.nio.file.Path;

public interface IdeaPluginDescriptor {
  PluginId getPluginId();

  String getName();

  Path getPluginPath();

  boolean isEnabled();

  boolean isBundled();
}
