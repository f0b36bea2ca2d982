/*
 * Gives the class reference a new expression instantiates; the arguments come through
 * ParameterListOwner, and INSTANCEOF filters element searches to these nodes.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * An object creation: new A(...).
 */
public interface NewExpression extends PhpExpression, ParameterListOwner {
  @Nullable ClassReference getClassReference();

  Condition<PsiElement> INSTANCEOF = element -> element instanceof NewExpression;
}
