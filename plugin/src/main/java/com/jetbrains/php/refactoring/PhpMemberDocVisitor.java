package com.jetbrains.php.refactoring;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

/**
 * Walks a member's doc comment and records a conflict for each "static" type in it: that type
 * depends on late static binding, which a moved or static member no longer has.
 */
public class PhpMemberDocVisitor extends PhpRecursiveElementVisitor {
  private final MultiMap<PsiElement, String> myConflicts;

  public PhpMemberDocVisitor(MultiMap<PsiElement, String> conflicts) {
    myConflicts = conflicts;
  }

  @Override
  public void visitPhpDocType(final PhpDocType type) {
    PsiElement element = type.getFirstChild();
    if (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER) && element.getText().equalsIgnoreCase("static")) {
      myConflicts.putValue(element, PhpBundle.message("refactoring.move.members.late.static.binding.detected.in.doc",
                                                      RefactoringUIUtil.getDescription(type, true)));
    }
  }
}
