// Stand-in for the IDE platform's SharedIndexSuggester: names the shared indexes worth downloading for a project.
package com.intellij.indexing.shared.download;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface SharedIndexSuggester {
  @NotNull List<SharedIndexSuggestion> suggestRequests(@NotNull Project project);
}
