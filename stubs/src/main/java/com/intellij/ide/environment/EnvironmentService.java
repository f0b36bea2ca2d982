// Stand-in for the IDE platform's EnvironmentService: values the IDE is given from its environment (e.g. in headless setup).
package com.intellij.ide.environment;

public interface EnvironmentService {
  /** The value under the key, or defaultValue when the environment gives none. */
  String getEnvironmentValue(EnvironmentKey key, String defaultValue);
}
