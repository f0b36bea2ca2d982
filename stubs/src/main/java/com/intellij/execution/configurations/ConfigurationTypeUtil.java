// Stand-in for the IDE platform's ConfigurationTypeUtil: finds the one instance of a configuration type.
package com.intellij.execution.configurations;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public final class ConfigurationTypeUtil {
  // Without a running host, each type class gets one instance, made on first request.
  private static final Map<Class<?>, ConfigurationType> ourTypes = new ConcurrentHashMap<>();

  private ConfigurationTypeUtil() {
  }

  public static <T extends ConfigurationType> T findConfigurationType(Class<T> typeClass) {
    return typeClass.cast(ourTypes.computeIfAbsent(typeClass, c -> {
      try {
        return (ConfigurationType)c.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create configuration type " + c.getName(), e);
      }
    }));
  }
}
