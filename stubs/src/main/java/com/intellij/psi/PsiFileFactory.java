// Stand-in for the IDE platform's PsiFileFactory: makes PSI files from text; the stand-in has no parsers to do so.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public class PsiFileFactory {
  private static final PsiFileFactory INSTANCE = new PsiFileFactory();

  public static PsiFileFactory getInstance(Project project) {
    return INSTANCE;
  }

  public PsiFile createFileFromText(String name, Language language, CharSequence text) {
    return null;
  }
}
