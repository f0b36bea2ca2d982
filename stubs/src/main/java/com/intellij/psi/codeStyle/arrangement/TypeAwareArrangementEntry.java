// Stand-in for the IDE platform's TypeAwareArrangementEntry: an entry that tells its entry type(s).
package com.intellij.psi.codeStyle.arrangement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface TypeAwareArrangementEntry extends ArrangementEntry {
  /** Entry types, as ArrangementEntryType values or as StdArrangementTokens.EntryType tokens. */
  @NotNull Set<?> getTypes();
}
