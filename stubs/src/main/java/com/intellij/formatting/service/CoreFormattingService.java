// Stand-in for the IDE platform's CoreFormattingService: the built-in formatter as a formatting service.
package com.intellij.formatting.service;

import com.intellij.psi.PsiFile;

import java.util.EnumSet;
import java.util.Set;

public class CoreFormattingService implements FormattingService {
  @Override
  public boolean canFormat(PsiFile file) {
    return true;
  }

  @Override
  public Set<Feature> getFeatures() {
    return EnumSet.allOf(Feature.class);
  }
}
