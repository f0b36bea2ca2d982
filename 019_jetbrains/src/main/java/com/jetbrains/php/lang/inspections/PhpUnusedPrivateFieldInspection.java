/*
 * Reports private properties and class constants whose name is never referenced inside their own
 * class. visitPhpField keeps only private fields that have a name identifier, then isFieldUsed
 * walks the containing class with a PhpReferenceSearchVisitor. That visitor sets its foundRef flag
 * on a matching name, and the flag is read back through isReferenceFound. Constants are matched
 * only against class-constant references and properties only against field references. Fields in a
 * trait, in a class that uses traits, or with no containing class count as used.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Check for unused <i>private</i> fields.
 */
public class PhpUnusedPrivateFieldInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(final Field field) {
        final PsiElement namePsiElement = field.getNameIdentifier();
        if (namePsiElement == null) {
          return;
        }
        // isFieldUsed searches only the containing class, and that scope is enough to decide usage
        // only for private members.
        if (field.getModifier().isPrivate()) {
          if (!isFieldUsed(field)) {
            // No quick fix is offered, only the unused-symbol highlight.
            holder.registerProblem(namePsiElement, PhpBundle.message("inspection.message.unused.private.property.ref"),
                                   ProblemHighlightType.LIKE_UNUSED_SYMBOL, LocalQuickFix.EMPTY_ARRAY);
          }
        }
      }
    };
  }

  /**
   * Check if specified field is used in class.
   *
   * @param field field
   * @return true if field is used
   */
  private static boolean isFieldUsed(@NotNull final Field field) {
    final PhpClass containingClass = field.getContainingClass();
    if (containingClass == null) {
      return true; // to prevent possible NPE
    }
    // Trait members can be referenced from code outside this class body, so the search is skipped
    // and the field counts as used.
    if (containingClass.isTrait() || containingClass.hasTraitUses()) {
      return true;
    }

    final CharSequence fieldName = field.getNameCS();
    // Selects which reference kind may match. A constant FOO is not counted as used by a property
    // access ->FOO, and a property is not counted as used by a constant reference.
    final boolean isConstant = field.isConstant();

    final PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor() {
      @Override
      public void visitPhpClassConstantReference(@NotNull final ClassConstantReference constantReference) {
        if (isConstant && PhpLangUtil.equalsClassConstantNames(fieldName, constantReference.getNameCS())) {
          foundRef.set(true);
        }
      }

      @Override
      public void visitPhpFieldReference(@NotNull final FieldReference fieldReference) {
        if (!isConstant && PhpLangUtil.equalsFieldNames(fieldName, fieldReference.getNameCS())) {
          foundRef.set(true);
        }
        super.visitPhpFieldReference(fieldReference);
      }
    };

    // Walks the whole class body, including the field's own declaration.
    containingClass.accept(visitor);

    // The answer is whatever flag the visitor holds after the walk. The flag is only ever set to
    // true here, so one match is enough.
    return visitor.isReferenceFound();
  }
}
