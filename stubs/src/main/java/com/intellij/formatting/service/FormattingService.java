// Stand-in for the IDE platform's FormattingService: a service that formats files, and what it can do.
package com.intellij.formatting.service;

import com.intellij.psi.PsiFile;

import java.util.Set;

public interface FormattingService {
  enum Feature { FORMAT_FRAGMENTS, AD_HOC_FORMATTING, OPTIMIZE_IMPORTS }

  boolean canFormat(PsiFile file);

  Set<Feature> getFeatures();

  /** The service whose formatting runs before this one's; none by default. */
  default Class<? extends FormattingService> runAfter() {
    return null;
  }
}
