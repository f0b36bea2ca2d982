/*
 * Restricts the shared override/implement flow to overriding: candidates must not be abstract or
 * reached through an interface, no doc comment references are imported, and it supplies its own
 * hint and dialog title.
 */
package com.jetbrains.php.lang.actions.generation;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Handles overriding of methods.
**/
public class PhpOverrideMethodsHandler extends PhpOverrideImplementMethodsHandlerBase {
  @Override
  protected boolean canOverrideOrImplement(PhpClass baseClass, Method method) {
    // Abstract and interface methods are left out, then the base rules apply.
    return !baseClass.isInterface() && !method.isAbstract() && super.canOverrideOrImplement(baseClass, method);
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
