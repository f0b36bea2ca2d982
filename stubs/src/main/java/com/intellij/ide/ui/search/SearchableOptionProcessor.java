// Stand-in for the IDE platform's SearchableOptionProcessor: takes the words under which settings search finds a page.
package com.intellij.ide.ui.search;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SearchableOptionProcessor {
  public abstract void addOptions(@NotNull String text, @Nullable String path, @Nullable String hit,
                                  @NotNull String configurableId, @Nullable String configurableDisplayName, boolean applyStemming);
}
