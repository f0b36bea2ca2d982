// Stand-in for the IDE platform's MemberInplaceRenameHandler: offers in-editor rename of class members (nothing is shown here).
package com.intellij.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;

public class MemberInplaceRenameHandler extends VariableInplaceRenameHandler {
  protected MemberInplaceRenamer createMemberRenamer(PsiElement element, PsiNameIdentifierOwner elementToRename, Editor editor) {
    return new MemberInplaceRenamer(elementToRename, element, editor);
  }
}
