// Stand-in for the IDE platform's ModPsiUpdater: what an action changing PSI may also do to the editor.
package com.intellij.modcommand;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public interface ModPsiUpdater {
  void select(@NotNull TextRange range);
}
