/*
 * Reports array keys that are not among the keys registered for an array shape. Two paths feed one
 * check. When an element is read through an index, the shape of the indexed array is looked up;
 * for an array literal, the shape of the literal itself is looked up and each explicit key is
 * tested. In both paths, entries whose key is a PhpAnyExpressionArgument are dropped, and an empty
 * remaining list means nothing is reported. A key is tested only if isPossibleArrayShapeIndex
 * accepts it.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpAnyExpressionArgument;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array.PhpDfaBasedArrayAnalyzerProcessor;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpArrayShapeEntriesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpArrayShapeRegistry;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrayKeyDoesNotMatchArrayShapeInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        ArrayIndex index = expression.getIndex();
        if (index == null) return;
        PhpPsiElement indexValue = index.getValue();
        // The index must pass the shape-index test, and writes such as $a['x'] = 1 are skipped, so
        // only reads are checked.
        if (!isPossibleArrayShapeIndex(indexValue) || expression.isWriteAccess()) return;
        // The lookup targets the array being indexed, not the access expression itself.
        List<PhpExpectedFunctionArgument> allowedKeys = PhpArrayShapeRegistry.INSTANCE.getValues(expression.getValue(), false).stream()
          .map(PhpArrayShapeEntriesIndex.PhpArrayShapeEntry::getKey)
          .filter(key -> !(key instanceof PhpAnyExpressionArgument))
          .collect(Collectors.toList());
        doCheckAllowedArrayKey(indexValue, allowedKeys);
      }

      public void doCheckAllowedArrayKey(PhpPsiElement indexValue, List<PhpExpectedFunctionArgument> allowedKeys) {
        // An empty list means no specific keys are known, so nothing is reported. Otherwise the
        // key is accepted as soon as any allowed key matches it. The access path reaches here
        // without its own emptiness check, so this test is what keeps it quiet.
        if (allowedKeys.isEmpty() || ContainerUtil.exists(allowedKeys, key -> key.matches(indexValue))) {
          return;
        }
        // The problem sits on the key element, and its message is built from the whole allowed
        // list.
        holder.registerProblem(indexValue, PhpExpectedValuesShouldBeUsedInspection.createShouldBeOneOfMessage(allowedKeys));
      }

      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        // Here the literal itself is the lookup target, unlike the access path, which uses the
        // indexed array.
        List<PhpExpectedFunctionArgument> allowedKeys = PhpArrayShapeRegistry.INSTANCE.getValues(expression, false).stream()
          .map(PhpArrayShapeEntriesIndex.PhpArrayShapeEntry::getKey)
          .filter(key -> !(key instanceof PhpAnyExpressionArgument))
          .collect(Collectors.toList());
        if (!allowedKeys.isEmpty()) {
          checkArrayLiteralKeys(expression, allowedKeys);
        }
      }

      private void checkArrayLiteralKeys(ArrayCreationExpression expression, List<PhpExpectedFunctionArgument> allowedKeys) {
        // Only hash elements are visited, so values without an explicit key are never checked.
        for (ArrayHashElement element : expression.getHashElements()) {
          PhpPsiElement key = element.getKey();
          if (isPossibleArrayShapeIndex(key)) {
            doCheckAllowedArrayKey(key, allowedKeys);
          }
        }
      }
    };
  }

  @Contract("null -> false")
  public static boolean isPossibleArrayShapeIndex(PhpPsiElement indexValue) {
    if (indexValue instanceof ClassConstantReference) {
      return ((ClassConstantReference)indexValue).getClassReference() instanceof ClassReference;
    }
    return indexValue instanceof ConstantReference || PhpDfaBasedArrayAnalyzerProcessor.isStaticIndexValue(indexValue);
  }

  /**
   * Declares PHP 8.0 as the lowest language level this inspection supports.
   */
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
