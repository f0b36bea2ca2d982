// Stand-in for the Gherkin plug-in's GherkinKeywordProvider: the keywords of Gherkin's languages.
package org.jetbrains.plugins.cucumber.psi;

import org.jetbrains.annotations.Nullable;

public interface GherkinKeywordProvider {
  boolean isStepKeyword(String keyword);

  /** The English keyword for a keyword of the given language, or null if it is none. */
  @Nullable
  String getBaseKeyword(String language, String keyword);
}
