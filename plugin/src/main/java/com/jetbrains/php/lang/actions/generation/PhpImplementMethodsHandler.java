/*
 * Implement variant of the handler: it offers only inherited methods the class has not yet
 * implemented, and passes each method's own doc comment to the import resolver, so class
 * references in that comment are imported along with the stub.
 */
package com.jetbrains.php.lang.actions.generation;

import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImplementMethodsHandler extends PhpOverrideImplementMethodsHandlerBase {

  @Override
  protected boolean canOverrideOrImplement(final PhpClass baseClass, final Method method) {
    // Checked before the base filter; a method that is already implemented is rejected outright.
    boolean b = !PhpCodeUtil.isImplemented(baseClass, method);
    return b ? super.canOverrideOrImplement(baseClass, method) : false;
  }

  @Nullable
  @Override
  protected PhpDocComment createChildPhpDocComment(@NotNull Method method) {
    return method.getDocComment();
  }

  @Override
  protected String getNoCandidatesHintMessage() {
    return "No candidate methods to implement";
  }

  @Override
  protected String getDialogTitle() {
    return "Choose methods to implement";
  }
}
