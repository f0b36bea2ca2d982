// Stand-in for the IDE platform's ModCommandAction: a quick fix or intention that computes its change as a command.
package com.intellij.modcommand;

import org.jetbrains.annotations.NotNull;

public interface ModCommandAction {
  @NotNull String getFamilyName();
}
