// Stand-in for the IDE platform's PluginException: an error blamed on the plugin a class comes from.
package com.intellij.diagnostic;

public class PluginException extends RuntimeException {
  public PluginException(String message, Throwable cause) {
    super(message, cause);
  }

  public static PluginException createByClass(String message, Throwable cause, Class<?> pluginClass) {
    return new PluginException(message, cause);
  }
}
