/*
 * Reports repeated keys inside a single PHP array literal. For each array creation expression, the
 * visitor walks its key-value elements in order and converts each key to a string. It flags any
 * key whose string was already seen in that same literal.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpDuplicateArrayKeysInspection extends PhpInspection {
  public static final String PROBLEM = PhpBundle.message("inspection.duplicate.array.keys.problem");

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {

        Iterable<ArrayHashElement> hashElements = expression.getHashElements();
        // A new set is made for each literal, so keys are compared only within one literal, and
        // the first occurrence is never flagged: for ['a'=>1,'a'=>2,'a'=>3] the second and third
        // keys are reported.
        Set<String> arrayKeys = new HashSet<String>();
        for (ArrayHashElement hashElement : hashElements) {
          PhpPsiElement keyElement = hashElement.getKey();
          if (keyElement != null) {
            String key = PhpCodeInsightUtil.toString(keyElement);
            // Keys that toString cannot turn into a string are skipped rather than compared.
            if (key != null && !arrayKeys.add(key)) {
              holder.registerProblem(keyElement, PROBLEM);
            }
          }
        }
      }
    };

  }
}
