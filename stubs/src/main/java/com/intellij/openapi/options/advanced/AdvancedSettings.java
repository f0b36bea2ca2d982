// Stand-in for the IDE platform's AdvancedSettings: named options that plug-ins declare in their META-INF/plugin.xml
// as <advancedSetting id="..." default="..."/>; values set here last for the run. Reading a setting that no plug-in
// declares fails, as in the IDE.
package com.intellij.openapi.options.advanced;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdvancedSettings {
  private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

  private AdvancedSettings() {}

  public static boolean getBoolean(@NotNull String id) {
    return Boolean.parseBoolean(get(id));
  }

  public static int getInt(@NotNull String id) {
    String value = get(id);
    return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
  }

  public static @NotNull String getString(@NotNull String id) {
    return get(id);
  }

  public static void setBoolean(@NotNull String id, boolean value) {
    VALUES.put(id, String.valueOf(value));
  }

  public static void setInt(@NotNull String id, int value) {
    VALUES.put(id, String.valueOf(value));
  }

  private static String get(String id) {
    return VALUES.computeIfAbsent(id, AdvancedSettings::declaredDefault);
  }

  /** The default a plugin.xml declares for the setting. */
  private static String declaredDefault(String id) {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = AdvancedSettings.class.getClassLoader();
    for (Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "advancedSetting")) {
      if (id.equals(entry.getAttribute("id"))) return entry.getAttribute("default");
    }
    throw new IllegalArgumentException("Advanced setting " + id + " is not declared");
  }
}
