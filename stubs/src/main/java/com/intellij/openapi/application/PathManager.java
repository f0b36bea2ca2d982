// Stand-in for the IDE platform's PathManager: where the IDE keeps its settings.
package com.intellij.openapi.application;

public final class PathManager {
  private PathManager() {
  }

  public static String getConfigPath() {
    return System.getProperty("idea.config.path", System.getProperty("user.home") + "/.config/php-plugin-host");
  }


  /** The folder of the IDE's scratch files. */
  public static String getScratchPath() {
    return System.getProperty("idea.scratch.path", getConfigPath() + "/scratches");
  }

  public static String getHomePath() {
    return System.getProperty("idea.home.path", System.getProperty("user.dir"));
  }

  public static String getPluginsPath() {
    return System.getProperty("idea.plugins.path", getConfigPath() + "/plugins");
  }

  public static String getPreInstalledPluginsPath() {
    return getHomePath() + "/plugins";
  }

  public static String getSystemPath() {
    return System.getProperty("idea.system.path", System.getProperty("java.io.tmpdir") + "/php-plugin-host-system");
  }
}
