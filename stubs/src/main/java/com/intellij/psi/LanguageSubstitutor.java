// Stand-in for the IDE platform's LanguageSubstitutor: may say a file is in another language than its type's.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class LanguageSubstitutor {
  public abstract Language getLanguage(VirtualFile file, Project project);
}
