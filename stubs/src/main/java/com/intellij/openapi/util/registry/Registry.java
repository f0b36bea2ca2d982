// Stand-in for the IDE platform's Registry: named tuning values; keys nobody set read as false/0/"".
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
  private static final Registry INSTANCE = new Registry();
  private static final Map<String, RegistryValue> VALUES = new ConcurrentHashMap<>();

  public static @NotNull Registry getInstance() {
    return INSTANCE;
  }

  public static @NotNull RegistryValue get(@NotNull String key) {
    return VALUES.computeIfAbsent(key, RegistryValue::new);
  }

  public static boolean is(@NotNull String key) {
    return get(key).asBoolean();
  }

  public static boolean is(@NotNull String key, boolean defaultValue) {
    RegistryValue value = VALUES.get(key);
    return value == null || value.myValue == null ? defaultValue : value.asBoolean();
  }

  public static int intValue(@NotNull String key) {
    return get(key).asInteger();
  }

  public static int intValue(@NotNull String key, int defaultValue) {
    RegistryValue value = VALUES.get(key);
    return value == null || value.myValue == null ? defaultValue : value.asInteger();
  }

  public static @NotNull String stringValue(@NotNull String key) {
    return get(key).asString();
  }
}
