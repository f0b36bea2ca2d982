/*
 * Flags @covers and @uses doc tags whose reference has the Name::<modifier> shape, marking that
 * reference as deprecated with a bundled message. The visitor checks the tag name first, then the
 * shape of the reference, then the class that owns the doc comment. It reports only when that
 * class extends PHPUnit's root test class.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.NotNull;

public class PhpUnitCoversByAccessModifierIsDeprecatedInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpDocTag(PhpDocTag tag) {
        String tagName = tag.getName();
        if (!"@covers".equals(tagName) && !"@uses".equals(tagName)) {
          return;
        }

        // Only the PhpDocRef child that getChildByCondition returns is checked, and a tag without
        // one is skipped.
        PhpDocRef docRef = (PhpDocRef)PhpPsiUtil.getChildByCondition(tag, PhpDocRef.class::isInstance);
        if (docRef == null || !isPhpUnitCoversByAccessRef(docRef)) {
          return;
        }

        // isInsidePhpUnitClass returns false for tags within a class that extends the root test
        // class, so only those tags reach the report.
        if (isInsidePhpUnitClass(tag)) {
          return;
        }

        holder.registerProblem(docRef, PhpBundle.message("phpunit.10.won.t.support.classname.annotations"),
                               ProblemHighlightType.LIKE_DEPRECATED);
      }
    };
  }

  private static boolean isInsidePhpUnitClass(PhpDocTag tag) {
    // Walks up to the doc comment, then from its owner up to a PhpClass. Returns true unless that
    // class exists and extends the root test class.
    PhpDocComment docComment = (PhpDocComment)PhpPsiUtil.getParentByCondition(tag, PhpDocComment.INSTANCEOF);
    PsiElement owner = docComment != null ? docComment.getOwner() : null;
    PhpClass containingClass = (PhpClass)PhpPsiUtil.getParentByCondition(owner, false, PhpClass.INSTANCEOF);
    if (containingClass != null && PhpUnitUtil.extendsRootTestClass(containingClass)) {
      return false;
    }

    return true;
  }

  // Matches references of the form "Name::<modifier>"
  private static boolean isPhpUnitCoversByAccessRef(PhpDocRef docRef) {
    // A reference without a DOC_STATIC child fails at once. Otherwise, DOC_LAB must directly
    // follow DOC_STATIC, and DOC_RAB must be the reference's last child.
    PsiElement docStatic = PhpPsiUtil.getChildOfType(docRef, PhpDocTokenTypes.DOC_STATIC);
    return docStatic != null &&
           PhpPsiUtil.isOfType(docStatic.getNextSibling(), PhpDocTokenTypes.DOC_LAB) &&
           PhpPsiUtil.isOfType(docRef.getLastChild(), PhpDocTokenTypes.DOC_RAB);
  }
}
