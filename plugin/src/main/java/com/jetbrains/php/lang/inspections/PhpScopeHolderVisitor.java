/*
 * Sends files, functions and methods met during the PSI walk to one abstract check, so a subclass
 * handles all of these scope holders in one place.
 */
package com.jetbrains.php.lang.inspections;

import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * A visitor that hands each scope holder (file, function, closure, method) to {@link #check}.
 */
public abstract class PhpScopeHolderVisitor extends PhpElementVisitor {
  @Override
  public void visitPhpFile(PhpFile phpFile) {
    check(phpFile);
  }

  @Override
  public void visitPhpFunction(Function function) {
    check(function);
  }

  @Override
  public void visitPhpMethod(Method method) {
    check(method);
  }

  /**
   * Receives every visited PhpFile, Function or Method.
   */
  protected abstract void check(@NotNull PhpScopeHolder scopeHolder);
}
