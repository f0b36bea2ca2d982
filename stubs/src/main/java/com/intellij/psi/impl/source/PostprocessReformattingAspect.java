// Stand-in for the IDE platform's PostprocessReformattingAspect: formatting postponed until a write action ends;
// nothing is postponed here, so there is nothing to do.
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;

public class PostprocessReformattingAspect {
  private static final PostprocessReformattingAspect INSTANCE = new PostprocessReformattingAspect();

  public static PostprocessReformattingAspect getInstance(Project project) {
    return INSTANCE;
  }

  public void doPostponedFormatting() {
  }

  public void doPostponedFormatting(FileViewProvider viewProvider) {
  }
}
