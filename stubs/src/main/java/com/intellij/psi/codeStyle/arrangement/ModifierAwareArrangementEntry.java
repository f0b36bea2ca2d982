// Stand-in for the IDE platform's ModifierAwareArrangementEntry: an entry that tells its modifiers.
package com.intellij.psi.codeStyle.arrangement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface ModifierAwareArrangementEntry extends ArrangementEntry {
  /** Modifiers, as ArrangementModifier values or as StdArrangementTokens.Modifier tokens. */
  @NotNull Set<?> getModifiers();
}
