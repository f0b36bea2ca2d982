// Stand-in for the IDE platform's PsiViewerExtension: an entry of the internal PSI viewer that builds a tree from
// typed text.
package com.intellij.internal.psiView;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;

public interface PsiViewerExtension {
  String getName();

  Icon getIcon();

  PsiElement createElement(Project project, String text);

  FileType getDefaultFileType();
}
