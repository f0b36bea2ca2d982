/*
 * Override variant of the handler: it rejects abstract methods and any method checked against an
 * interface, and it supplies no doc comment, so only parameters feed the import resolver.
 */
package com.jetbrains.php.lang.actions.generation;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpOverrideMethodsHandler extends PhpOverrideImplementMethodsHandlerBase {

  @Override
  protected boolean canOverrideOrImplement(final PhpClass baseClass, final Method method) {
    // baseClass is the class the hierarchy processor passes as subClass.
    boolean b = !(baseClass.isInterface() || method.isAbstract());
    return b ? super.canOverrideOrImplement(baseClass, method) : false;
  }

  @Nullable
  @Override
  protected PhpDocComment createChildPhpDocComment(@NotNull Method method) {
    return null;
  }

  @Override
  protected String getNoCandidatesHintMessage() {
    return "No candidate methods to override";
  }

  @Override
  protected String getDialogTitle() {
    return "Choose methods to override";
  }

}
