// Stand-in for the IntelliLang plugin's Configuration: the injections the user configured (none here).
package org.intellij.plugins.intelliLang;

import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class Configuration {
  private static final Configuration INSTANCE = new Configuration();

  public static Configuration getInstance() {
    return INSTANCE;
  }

  public @NotNull List<BaseInjection> getInjections(String injectorId) {
    return Collections.emptyList();
  }
}
