/*
 * Override-methods variant of the shared handler: it rejects methods from interfaces and abstract
 * methods, then applies the base override rules, and supplies the override wording for the hint
 * and the dialog.
 */
package com.jetbrains.php.lang.actions.generation;

import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

public class PhpOverrideMethodsHandler extends PhpOverrideImplementMethodsHandlerBase
{
  @Override
  protected boolean canOverrideOrImplement(PhpClass baseClass, Method method) {
    // baseClass is the class the base handler passes in while walking the hierarchy.
    if (!baseClass.isInterface() && !method.isAbstract()) {
      return super.canOverrideOrImplement(baseClass, method);
    }

    return false;
  }

  @Override
  protected String getNoCandidatesHintMessage()
  {
    return "No candidate methods to override";
  }

  @Override
  protected String getDialogTitle()
  {
    return "Choose methods to override";
  }
}
