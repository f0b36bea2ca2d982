// Stand-in for the IDE platform's plugin-info detection: tells which plugin a class comes from.
package com.intellij.internal.statistic.utils;

public final class PluginInfoDetectorKt {
  private PluginInfoDetectorKt() {
  }

  public static PluginInfo getPluginInfo(Class<?> aClass) {
    String name = aClass.getName();
    return new PluginInfo(name.startsWith("com.intellij.") || name.startsWith("com.jetbrains."));
  }
}
