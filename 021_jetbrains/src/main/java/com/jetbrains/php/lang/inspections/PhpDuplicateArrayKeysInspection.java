/*
 * Flags repeated keys in a PHP array literal. For each array creation expression, the visitor
 * walks its hash elements in source order. It turns each element's key into a string and records
 * it in a set kept for that expression. A key already in the set is reported on its own key
 * element, so the first occurrence stays unmarked and only later repeats are flagged.
 */
package com.jetbrains.php.lang.inspections;

import com.google.common.collect.Sets;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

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
        final PhpPsiElement[] hashElements = expression.getHashElements();
        // A fresh set is made for each visited expression, so keys in separate or nested arrays
        // are never compared with each other.
        final Set<String> arrayKeys = Sets.newHashSet();
        for (PhpPsiElement hashElement : hashElements) {
          // Elements with no key child, such as plain values, are skipped.
          final PsiElement arrayKey = PhpPsiUtil.getChildOfType(hashElement, PhpElementTypes.ARRAY_KEY);
          if (arrayKey != null) {
            PsiElement firstChild = arrayKey.getFirstChild();
            if (firstChild != null) {
              String key = PhpCodeInsightUtil.toString(firstChild);
              // Keys for which toString gives null are never compared.
              if (key != null) {
                // add returns false when the key was already seen. With keys 'a', 'b', 'a', only
                // the third is reported.
                if (!arrayKeys.add(key)) {
                  holder.registerProblem(firstChild, PROBLEM);
                }
              }
            }
          }
        }
      }
    };
  }
}
