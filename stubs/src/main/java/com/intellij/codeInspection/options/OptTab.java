// Stand-in for the IDE platform's OptTab: a named tab of an option pane; prefix names the options it binds.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;

public record OptTab(@NotNull String label, @NotNull OptPane content, @NotNull String bindPrefix) {
  public @NotNull OptTab prefix(@NotNull String prefix) {
    return new OptTab(label, content, prefix);
  }
}
