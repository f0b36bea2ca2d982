// Stand-in for the IDE platform's SharedIndexSuggesterConfigurable: a kind of shared index's part of the shared indexes settings page.
package com.intellij.indexing.shared.download;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.dsl.builder.Panel;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface SharedIndexSuggesterConfigurable {
  @NotNull SharedIndexConfigurableMode getMode();

  boolean isAvailableFor(@NotNull Project project);

  void buildSettingsPanel(@NotNull Disposable parentDisposable, @NotNull Project project, @NotNull Panel builder);

  /** The consents the page shows, one per index feed. */
  @NotNull List<IndexDownloadConsentDecisionKey> decisionKeys(@NotNull Project project);
}
