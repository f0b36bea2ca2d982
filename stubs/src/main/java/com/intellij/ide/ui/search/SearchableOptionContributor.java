// Stand-in for the IDE platform's SearchableOptionContributor: adds words that settings search finds.
package com.intellij.ide.ui.search;

import org.jetbrains.annotations.NotNull;

public abstract class SearchableOptionContributor {
  public abstract void processOptions(@NotNull SearchableOptionProcessor processor);
}
