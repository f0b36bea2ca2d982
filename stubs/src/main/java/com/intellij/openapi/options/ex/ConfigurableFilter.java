// Stand-in for the IDE platform's ConfigurableFilter: which child pages a settings group shows.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;

public interface ConfigurableFilter {
  boolean isIncluded(Configurable configurable);
}
