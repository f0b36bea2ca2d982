// Stand-in for the IDE platform's LangDiffIgnoredRangeProvider: text ranges a diff of one language may ignore.
package com.intellij.diff.lang;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.util.List;

public abstract class LangDiffIgnoredRangeProvider {
  public abstract String getDescription();

  protected abstract boolean accepts(Project project, Language language);

  protected abstract List<TextRange> computeIgnoredRanges(Project project, CharSequence text, Language language);
}
