/*
 * Reports array literals where two or more entries share the same key.
 * visitPhpArrayCreationExpression groups the keyed entries of each array by a string form of the
 * key, and highlightDuplicates marks every key in any group of two or more. getKeyValue builds
 * that string in one of three ways. A resolved constant or class constant becomes its value. An
 * unresolved class constant becomes "FQN::name". Anything else uses PhpCodeInsightUtil.toString.
 * When inspecting on the fly, each duplicate gets a quick fix that jumps to the next duplicate in
 * its group.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpNavigateToDuplicateElementQuickFix;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDuplicateArrayKeysInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        // Each map value holds the key elements sharing one key string, in the order the entries
        // appear in the array.
        for (List<PsiElement> keys : getKeyValueToKeyElementMap(expression).values()) {
          if (keys.size() >= 2) {
            highlightDuplicates(keys, holder, isOnTheFly);
          }
        }
      }
    };
  }

  private static void highlightDuplicates(@NotNull List<PsiElement> duplicateKeys, @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    for (int i = 0; i < duplicateKeys.size(); i++) {
      PsiElement key = duplicateKeys.get(i);

      if (isOnTheFly) {
        // The modulo makes the navigation wrap around. With three duplicates, index 0 points to 1,
        // 1 points to 2, and 2 points back to 0. Two duplicates point at each other.
        PsiElement nextKey = duplicateKeys.get((i + 1) % duplicateKeys.size());
        holder.registerProblem(key, getProblem(), new PhpNavigateToDuplicateElementQuickFix(nextKey, PhpBundle.message("quickfix.navigate.to.duplicate.array.key")));
      } else {
        // Batch runs report the same problem without the navigation fix.
        holder.registerProblem(key, getProblem());
      }
    }
  }

  @NotNull
  private static Map<String, List<PsiElement>> getKeyValueToKeyElementMap(ArrayCreationExpression expression) {
    Map<String, List<PsiElement>> keyValueToKeyElement = new HashMap<>();

    for (ArrayHashElement hashElement : expression.getHashElements()) {
      PhpPsiElement keyElement = hashElement.getKey();
      // Entries without a key element cannot collide, so they are skipped.
      if (keyElement == null) {
        continue;
      }

      String keyValue = getKeyValue(keyElement);
      // A key with no string form is left out of the grouping, so it is never reported.
      if (keyValue == null) continue;
      // A group list is created only for the first key with a given string, and later matches are
      // appended to it.
      keyValueToKeyElement.computeIfAbsent(keyValue, s -> new SmartList<>()).add(keyElement);
    }

    return keyValueToKeyElement;
  }

  @Nullable
  private static String getKeyValue(@NotNull PhpPsiElement firstChild) {
    if (firstChild instanceof ConstantReference || firstChild instanceof ClassConstantReference) {
      PsiElement resolve = ((PhpReference)firstChild).resolve();
      // An unresolved class constant cannot yield a value. Its class FQN joined by "::" to the
      // constant name is used instead, so two identical unresolved references still fall into one
      // group. If the class part is not a ClassReference, the code falls through to the plain
      // string form.
      if (resolve == null && firstChild instanceof ClassConstantReference) {
        PhpExpression classReference = ((ClassConstantReference)firstChild).getClassReference();
        if (classReference instanceof ClassReference) {
          return ((ClassReference)classReference).getFQN() + "::" + firstChild.getName();
        }
      } else if (resolve instanceof Constant || resolve instanceof Field && ((Field) resolve).isConstant()) {
        return PhpConstantValueProvider.getConstValue((PhpNamedElement)resolve);
      }
    }

    return PhpCodeInsightUtil.toString(firstChild);
  }

  /**
   * This public message is the text every duplicate-key problem is registered with.
   */
  @Nls
  public static String getProblem() {
    return PhpBundle.message("inspection.duplicate.array.keys.problem");
  }
}
