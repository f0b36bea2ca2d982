// Stand-in for the IDE platform's ArrangementEntry: one rearrangeable block of code (range, parent, children).
package com.intellij.psi.codeStyle.arrangement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ArrangementEntry {
  @Nullable ArrangementEntry getParent();

  @NotNull List<? extends ArrangementEntry> getChildren();

  /** The entries this one must follow, or null when it has none. */
  @Nullable List<? extends ArrangementEntry> getDependencies();

  int getStartOffset();

  int getEndOffset();

  boolean canBeMatched();
}
