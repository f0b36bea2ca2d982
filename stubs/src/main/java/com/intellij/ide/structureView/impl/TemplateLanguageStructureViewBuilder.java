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

  /** The view of the template language itself: by default the one its main builder builds. */
  protected StructureViewComposite.StructureViewDescriptor createMainView(FileEditor fileEditor, PsiFile mainFile) {
    com.intellij.ide.structureView.TreeBasedStructureViewBuilder builder = createMainBuilder(mainFile);
    return builder == null ? null : new StructureViewComposite.StructureViewDescriptor(
      mainFile.getLanguage().getID(), builder.createStructureView(fileEditor, mainFile.getProject()), null);
  }

  /** The builder of the template language's own view, or null. */
  protected com.intellij.ide.structureView.TreeBasedStructureViewBuilder createMainBuilder(PsiFile mainFile) {
    return null;
  }

  /** Whether the file of the base language adds a view of its own (none is added here). */
  protected boolean isAcceptableBaseLanguageFile(PsiFile dataFile) {
    return true;
  }

  public StructureViewComposite.StructureViewDescriptor createMainView(FileEditor fileEditor) {
    return createMainView(fileEditor, myMainFile);
  }
}
