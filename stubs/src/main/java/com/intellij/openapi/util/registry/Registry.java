// Stand-in for the IDE platform's Registry: named tuning values that the platform and plug-ins declare with their defaults
// (a plug-in in its META-INF/plugin.xml as <registryKey key=".." defaultValue=".."/>, the platform in
// registry/platform.properties); values set here last for the run. Reading a key that nobody declares fails, as in the IDE.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
  private static final Registry INSTANCE = new Registry();
  private static final Map<String, RegistryValue> VALUES = new ConcurrentHashMap<>();
  /** Every declared key with its default. */
  private static Map<String, String> ourDeclared;

  public static @NotNull Registry getInstance() {
    return INSTANCE;
  }

  public static @NotNull RegistryValue get(@NotNull String key) {
    String defaultValue = declared().get(key);
    if (defaultValue == null) throw new MissingResourceException("Registry key " + key + " is not declared", Registry.class.getName(), key);
    return VALUES.computeIfAbsent(key, k -> new RegistryValue(k, defaultValue));
  }

  public static boolean is(@NotNull String key) {
    return get(key).asBoolean();
  }

  /** The key's value, or the given default where no one declares the key. */
  public static boolean is(@NotNull String key, boolean defaultValue) {
    return declared().containsKey(key) ? is(key) : defaultValue;
  }

  public static int intValue(@NotNull String key) {
    return get(key).asInteger();
  }

  public static int intValue(@NotNull String key, int defaultValue) {
    return declared().containsKey(key) ? intValue(key) : defaultValue;
  }

  public static @NotNull String stringValue(@NotNull String key) {
    return get(key).asString();
  }

  private static synchronized Map<String, String> declared() {
    if (ourDeclared == null) {
      Map<String, String> declared = new ConcurrentHashMap<>();
      Properties platform = new Properties();
      try (java.io.InputStream in = Registry.class.getResourceAsStream("/registry/platform.properties")) {
        if (in != null) platform.load(in);
      }
      catch (java.io.IOException e) {
        throw new IllegalStateException("Cannot read the platform's registry keys", e);
      }
      platform.forEach((key, value) -> declared.put((String)key, (String)value));
      for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(Registry.class.getClassLoader(), "registryKey")) {
        declared.put(entry.getAttribute("key"), entry.getAttribute("defaultValue"));
      }
      ourDeclared = declared;
    }
    return ourDeclared;
  }
}
