package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenamer;

import org.jetbrains.annotations.NotNull;

/**
 * In-editor rename of a PHP constant, function, method or class; {@code substituted} is the element
 * the rename was started on (a constructor when its class is renamed).
 */
public class PhpMemberInplaceRenamer extends MemberInplaceRenamer {
  public PhpMemberInplaceRenamer(@NotNull PsiNamedElement elementToRename, PsiElement substituted, Editor editor) {
    super(elementToRename, substituted, editor);
  }
}
