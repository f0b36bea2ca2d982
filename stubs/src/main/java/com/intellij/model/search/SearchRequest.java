// Stand-in for the IDE platform's SearchRequest: a text to search for references of a symbol.
package com.intellij.model.search;

import org.jetbrains.annotations.NotNull;

public interface SearchRequest {
  @NotNull String getSearchString();
}
