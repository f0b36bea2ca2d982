// Stand-in for the IDE platform's VariableInplaceRenamer: renames an element by typing over it in the editor (no template is shown here).
package com.intellij.refactoring.rename.inplace;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;

import java.util.Collection;

public class VariableInplaceRenamer {
  protected PsiNamedElement myElementToRename;
  protected final Editor myEditor;
  protected final Project myProject;
  protected final String myInitialName;
  protected String myOldName;
  /** The name typed in; the stand-in editor takes no typing, so it stays null until a caller sets it. */
  protected String myInsertedName;

  public VariableInplaceRenamer(PsiNamedElement elementToRename, Editor editor) {
    this(elementToRename, editor, elementToRename.getProject(), elementToRename.getName(), elementToRename.getName());
  }

  public VariableInplaceRenamer(PsiNamedElement elementToRename, Editor editor, Project project, String initialName, String oldName) {
    myElementToRename = elementToRename;
    myEditor = editor;
    myProject = project;
    myInitialName = initialName;
    myOldName = oldName;
  }

  /** Would start the typing template in the editor; there is none to show here. */
  protected boolean buildTemplateAndStart(Collection<PsiReference> refs, Collection<Pair<PsiElement, TextRange>> stringUsages,
                                          PsiElement scope, PsiFile containingFile) {
    return false;
  }

  protected TextRange getRangeToRename(PsiElement element) {
    return new TextRange(0, element.getTextLength());
  }

  protected TextRange getRangeToRename(PsiReference reference) {
    return reference.getRangeInElement();
  }

  protected boolean acceptReference(PsiReference reference) {
    return true;
  }

  protected boolean isIdentifier(String newName, Language language) {
    return newName != null && !newName.isEmpty();
  }

  /** Renames the element to the typed name when one was typed and it differs from the old one. */
  protected boolean performRefactoring() {
    if (myInsertedName == null || myInsertedName.equals(myOldName) || !myElementToRename.isValid()) return false;
    myElementToRename.setName(myInsertedName);
    return true;
  }

  protected VariableInplaceRenamer createInplaceRenamerToRestart(PsiNamedElement variable, Editor editor, String initialName) {
    return new VariableInplaceRenamer(variable, editor, myProject, initialName, myOldName);
  }

  /** The scope the rename stays within, or null when its usages may be anywhere. */
  protected PsiElement checkLocalScope() {
    return null;
  }
}
