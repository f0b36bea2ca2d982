// Stand-in for the IDE platform's VariableInplaceRenameHandler: offers in-editor rename for the element at the caret (nothing is shown here).
package com.intellij.refactoring.rename.inplace;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.rename.RenameHandler;

/**
 * Any named element counts as available here and no rename is started; the platform's handler also
 * requires in-place rename to be enabled in the editor settings.
 */
public class VariableInplaceRenameHandler implements RenameHandler {
  @Override
  public boolean isAvailableOnDataContext(DataContext dataContext) {
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
    return editor != null && file != null && isAvailable(CommonDataKeys.PSI_ELEMENT.getData(dataContext), editor, file);
  }

  protected boolean isAvailable(PsiElement element, Editor editor, PsiFile file) {
    return element instanceof PsiNamedElement;
  }

  protected VariableInplaceRenamer createRenamer(PsiElement elementToRename, Editor editor) {
    return new VariableInplaceRenamer((PsiNamedElement)elementToRename, editor);
  }

  /** The in-editor template is UI; the stand-in starts none. */
  @Override
  public void invoke(Project project, Editor editor, PsiFile file, DataContext dataContext) {
  }

  @Override
  public void invoke(Project project, PsiElement[] elements, DataContext dataContext) {
  }
}
