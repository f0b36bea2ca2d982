// Stand-in for the IDE platform's PluginInfo: where a class comes from, for usage statistics.
package com.intellij.internal.statistic.utils;

public class PluginInfo {
  private final boolean myBundled;

  PluginInfo(boolean bundled) {
    myBundled = bundled;
  }

  public boolean isDevelopedByJetBrains() {
    return myBundled;
  }
}
