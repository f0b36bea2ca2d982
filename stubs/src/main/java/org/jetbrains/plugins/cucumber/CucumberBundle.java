// Stand-in for the Gherkin plug-in's CucumberBundle: its messages (the key itself stands for the text).
package org.jetbrains.plugins.cucumber;

import org.jetbrains.annotations.NotNull;

public final class CucumberBundle {
  private CucumberBundle() {
  }

  public static String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
