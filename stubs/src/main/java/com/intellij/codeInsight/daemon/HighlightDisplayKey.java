// Stand-in for the IDE platform's HighlightDisplayKey: the key of an inspection tool's highlighting settings, by short name.
package com.intellij.codeInsight.daemon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HighlightDisplayKey {
  private static final Map<String, HighlightDisplayKey> KEYS = new ConcurrentHashMap<>();
  private static final Map<HighlightDisplayKey, String> DISPLAY_NAMES = new ConcurrentHashMap<>();

  private final String myName;

  private HighlightDisplayKey(String name) {
    myName = name;
  }

  /** The key registered under that short name, or null. */
  public static HighlightDisplayKey find(String name) {
    return KEYS.get(name);
  }

  public static HighlightDisplayKey register(String name, String displayName) {
    HighlightDisplayKey key = KEYS.computeIfAbsent(name, HighlightDisplayKey::new);
    DISPLAY_NAMES.put(key, displayName);
    return key;
  }

  public static String getDisplayNameByKey(HighlightDisplayKey key) {
    return key == null ? null : DISPLAY_NAMES.get(key);
  }

  @Override
  public String toString() {
    return myName;
  }

  private static final Map<String, HighlightDisplayKey> ourKeys = new ConcurrentHashMap<>();
}
