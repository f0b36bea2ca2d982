/*
 * Reports spread entries in PHP array literals, such as [...$x], whose value type is neither
 * convertible to iterable nor undefined. The visitor does nothing unless the project's language
 * level supports spread inside arrays. Otherwise it walks the array's children and registers one
 * problem per offending entry, naming the resolved type in the message.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUnpackedArrayArgumentTypeMismatchInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression array) {
        if (!PhpLanguageFeature.SPREAD_OPERATOR_IN_ARRAY.isSupported(array.getProject())) {
          return;
        }

        for (PhpPsiElement element : ArrayCreationExpressionImpl.children(array)) {
          // Key-value entries and plain values are skipped; only unpacked entries are checked.
          if (element instanceof ArrayHashElement || !ArrayCreationExpressionImpl.isUnpackedArrayArgument(element)) {
            continue;
          }
          final PhpPsiElement value = element.getFirstPsiChild();
          if (!(value instanceof PhpTypedElement)) {
            continue;
          }
          final PhpType type = ((PhpTypedElement) value).getType();
          // A type convertible to iterable, such as an array or a Traversable object, passes, and
          // so does a type that is undefined after global resolution.
          if (PhpType.ITERABLE.isConvertibleFromGlobal(value.getProject(), type) || type.global(value.getProject()).isUndefined()) {
            continue;
          }

          holder.registerProblem(element, PhpBundle.message("inspection.unpacked.argument.type.mismatch", type.toStringResolved()));
        }
      }
    };
  }
}
