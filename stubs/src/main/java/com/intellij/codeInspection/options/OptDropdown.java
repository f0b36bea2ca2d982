// Stand-in for the IDE platform's OptDropdown: an inspection option picked from a list (bound to the field bindId).
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public record OptDropdown(@NotNull String bindId, @NotNull String splitLabel, @NotNull List<Option> options) implements OptRegularComponent {
  /** One choice: the value stored in the field and the text shown. */
  public record Option(@NotNull String key, @NotNull String label) {
  }
}
