// Stand-in for the IDE platform's PostprocessReformattingAspect: runs formatting postponed during a write action (nothing is postponed here).
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;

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
