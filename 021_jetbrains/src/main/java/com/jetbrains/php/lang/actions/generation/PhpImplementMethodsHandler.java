/*
 * Implement-methods variant of the shared handler: it offers only methods that the class does not
 * already implement, then applies the base override rules, and supplies the implement wording for
 * the hint and the dialog.
 */
package com.jetbrains.php.lang.actions.generation;

import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

public class PhpImplementMethodsHandler extends PhpOverrideImplementMethodsHandlerBase
{
  @Override
  protected boolean canOverrideOrImplement(PhpClass baseClass, Method method)
  {
    // The base class calls this with the class being processed as baseClass; already-implemented
    // methods are rejected before the base rules run.
    if (!PhpCodeUtil.isImplemented(baseClass, method))
    {
      return super.canOverrideOrImplement(baseClass, method);
    }

    return false;
  }

  @Override
  protected String getNoCandidatesHintMessage()
  {
    return "No candidate methods to implement";
  }

  @Override
  protected String getDialogTitle()
  {
    return "Choose methods to implement";
  }
}
