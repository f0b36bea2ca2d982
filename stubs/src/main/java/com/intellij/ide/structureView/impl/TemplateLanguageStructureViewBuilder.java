// Stand-in for the IDE platform's TemplateLanguageStructureViewBuilder: the structure view of a template file, its own view first.
package com.intellij.ide.structureView.impl;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public abstract class TemplateLanguageStructureViewBuilder implements StructureViewBuilder {
  private final PsiFile myMainFile;

  protected TemplateLanguageStructureViewBuilder(PsiElement psiElement) {
    myMainFile = psiElement.getContainingFile();
  }

  /** The view of the template language itself. */
  protected abstract StructureViewComposite.StructureViewDescriptor createMainView(FileEditor fileEditor, PsiFile mainFile);

  public StructureViewComposite.StructureViewDescriptor createMainView(FileEditor fileEditor) {
    return createMainView(fileEditor, myMainFile);
  }
}
