// Stand-in for the IDE platform's HighlightDisplayKey: the key an inspection is known by in profiles (one per short name).
package com.intellij.codeInsight.daemon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HighlightDisplayKey {
  private static final Map<String, HighlightDisplayKey> ourKeys = new ConcurrentHashMap<>();

  private final String myName;

  private HighlightDisplayKey(String name) {
    myName = name;
  }

  public static HighlightDisplayKey find(String shortName) {
    return ourKeys.computeIfAbsent(shortName, HighlightDisplayKey::new);
  }

  /** No display names are registered here, so the short name stands for it. */
  public static String getDisplayNameByKey(HighlightDisplayKey key) {
    return key == null ? "" : key.myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
