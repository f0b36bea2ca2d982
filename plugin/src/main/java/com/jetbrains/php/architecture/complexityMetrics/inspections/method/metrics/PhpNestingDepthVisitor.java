/*
 * Measures how deeply PHP control structures, closures and classes nest, by walking a PSI subtree
 * and keeping a running depth and the largest depth seen. Each visit method raises the depth
 * before delegating to the superclass walk, and elementFinished lowers it again once that element
 * is done, so depth follows the current path from the root. The set of entered elements keeps
 * these raises and drops paired. Read getMaxNestingDepth after the walk has ended.
 */
package com.jetbrains.php.architecture.complexityMetrics.inspections.method.metrics;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.architecture.complexityMetrics.PhpRecursiveElementWalkingVisitor;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.While;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpNestingDepthVisitor extends PhpRecursiveElementWalkingVisitor {

  /**
   * Once the deepest level reaches this value the walk stops early, so the result is capped near
   * the threshold rather than exact.
   */
  private final int myNestingThreshold;
  /**
   * Current depth along the walk; rises in enterScope and falls in exitScope.
   */
  private int myNestingCounter = 0;
  private int myMaxNestingDepth = 0;

  public PhpNestingDepthVisitor() {
    this(100);
  }

  public PhpNestingDepthVisitor(int nestingThreshold) {
    myNestingThreshold = nestingThreshold;
  }

  /**
   * Records the element so exitScope can match it later, then updates the maximum. For example,
   * with the counter at 2 and the maximum at 2, entering gives 3 and 3; with the default threshold
   * of 100 the walk halts once depth hits 100.
   */
  private void enterScope(PsiElement scope) {
    scopeEntered.add(scope);
    myNestingCounter++;
    myMaxNestingDepth = Math.max(myMaxNestingDepth, myNestingCounter);
    if (myMaxNestingDepth >= myNestingThreshold) {
      stopWalking();
    }
  }

  /**
   * elementFinished calls this for every element, so only elements recorded by enterScope lower
   * the counter; skipped blocks and non-closure functions leave it unchanged.
   */
  private void exitScope(PsiElement scope) {
    if (scopeEntered.remove(scope)) {
      myNestingCounter--;
    }
  }

  /**
   * A block counts as its own level only when no enclosing construct already counted it: a block
   * under a control statement, a try or a named function is skipped, while a block whose parent is
   * a closure is counted in addition to the closure itself.
   */
  @Override
  public void visitPhpGroupStatement(GroupStatement groupStatement) {
    PsiElement parent = groupStatement.getParent();
    if (!(parent instanceof ControlStatement)
        && !(parent instanceof Try)
        && (!(parent instanceof Function) || ((Function)parent).isClosure())) {
      enterScope(groupStatement);
    }
    super.visitPhpGroupStatement(groupStatement);
  }

  @Override
  public void visitPhpIf(If ifStatement) {
    enterScope(ifStatement);
    super.visitPhpIf(ifStatement);
  }

  @Override
  public void visitPhpFor(For forStatement) {
    enterScope(forStatement);
    super.visitPhpFor(forStatement);
  }

  @Override
  public void visitPhpForeach(ForeachStatement foreach) {
    enterScope(foreach);
    super.visitPhpForeach(foreach);
  }

  @Override
  public void visitPhpWhile(While whileStatement) {
    enterScope(whileStatement);
    super.visitPhpWhile(whileStatement);
  }

  @Override
  public void visitPhpTry(Try tryStatement) {
    enterScope(tryStatement);
    super.visitPhpTry(tryStatement);
  }

  @Override
  public void visitPhpCatch(Catch phpCatch) {
    enterScope(phpCatch);
    super.visitPhpCatch(phpCatch);
  }

  /**
   * Named functions and methods add no level, so depth is measured relative to the function body;
   * closures nest like any other scope.
   */
  @Override
  public void visitPhpFunction(Function function) {
    if (function.isClosure()) {
      enterScope(function);
    }
    super.visitPhpFunction(function);
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    enterScope(clazz);
    super.visitPhpClass(clazz);
  }

  /**
   * The superclass finishes its own handling first, and then this element's level is released.
   */
  @Override
  public void elementFinished(@NotNull PsiElement element) {
    super.elementFinished(element);
    exitScope(element);
  }

  /**
   * Holds the elements currently counted toward depth; entries are removed as each one finishes.
   */
  private final Set<PsiElement> scopeEntered = new THashSet<>();

  public int getMaxNestingDepth() {
    return myMaxNestingDepth;
  }
}
