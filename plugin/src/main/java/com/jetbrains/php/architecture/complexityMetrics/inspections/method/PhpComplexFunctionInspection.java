/*
 * Computes three size measures of a PHP function from its PSI: a line count from the raw text, the
 * deepest nesting from PhpNestingDepthVisitor, and cyclomatic complexity from a walk of the
 * subtree that counts branch elements. Each method is static, takes the function and keeps no
 * state between calls.
 */
package com.jetbrains.php.architecture.complexityMetrics.inspections.method;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.architecture.complexityMetrics.PhpRecursiveElementWalkingVisitor;
import com.jetbrains.php.architecture.complexityMetrics.inspections.method.metrics.PhpNestingDepthVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.While;

import org.jetbrains.annotations.NotNull;

/**
 * The size and complexity measures of a function that the extract-function fix reports.
 */
public final class PhpComplexFunctionInspection {
  private PhpComplexFunctionInspection() {
  }

  /**
   * Counts the newline-separated pieces of the whole function text, signature included; the -1
   * limit keeps trailing empty pieces, so "a\nb\n" gives three.
   */
  public static int getNumberOfLines(@NotNull Function function) {
    return function.getText().split("\n", -1).length;
  }

  public static int getMaxNestingDepth(@NotNull Function function) {
    // A fresh visitor for each call, so depths from an earlier function never carry over.
    PhpNestingDepthVisitor visitor = new PhpNestingDepthVisitor();
    function.accept(visitor);
    return visitor.getMaxNestingDepth();
  }

  /**
   * One plus each branch point: conditions, loops, cases, catches, ternaries and short-circuit operators.
   */
  public static int getCyclomaticComplexity(@NotNull Function function) {
    // A one-slot array so the anonymous visitor can increment the count; it starts at 1 for the
    // single straight path.
    int[] complexity = {1};
    function.accept(new PhpRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (element instanceof If || element instanceof ElseIf || element instanceof For || element instanceof ForeachStatement ||
            element instanceof While || element instanceof DoWhile || element instanceof PhpCase || element instanceof Catch ||
            element instanceof TernaryExpression ||
            element instanceof BinaryExpression && PhpTokenTypes.tsLOGICAL_OPS.contains(((BinaryExpression)element).getOperationType())) {
          complexity[0]++;
        }
        // Recurses into the children after counting, so nested branches add to the total; for
        // example, one if whose condition is $a && $b gives 1 + 1 + 1 = 3.
        super.visitElement(element);
      }
    });
    return complexity[0];
  }
}
