// Stand-in for the IDE platform's ArrangementStandardSettingsAware: a rearranger offering the standard rule settings.
package com.intellij.psi.codeStyle.arrangement.settings;

import com.intellij.psi.codeStyle.arrangement.StdArrangementSettings;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ArrangementStandardSettingsAware {
  @Nullable StdArrangementSettings getDefaultSettings();

  /** Groups of values of which a rule may hold at most one. */
  @NotNull Collection<Set<?>> getMutexes();
}
