// Stand-in for the IDE platform's SearchableConfigurable: a settings page that settings search and navigation find by its id.
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;

public interface SearchableConfigurable extends Configurable {
  @NotNull String getId();

  default String getHelpTopic() {
    return null;
  }

  /** An action to run when settings search selects the option; none by default. */
  default Runnable enableSearch(String option) {
    return null;
  }
}
