// Stand-in for the IDE platform's PluginDescriptor: what is known about the plugin an extension comes from.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
}
