// Stand-in for the IDE platform's LanguageConsoleView: a console with an input editor in a given language.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public interface LanguageConsoleView extends ConsoleView {
  Project getProject();

  /** The input file's PSI. */
  PsiFile getFile();

  VirtualFile getVirtualFile();

  Editor getCurrentEditor();

  boolean isEditable();

  void setEditable(boolean editable);
}
