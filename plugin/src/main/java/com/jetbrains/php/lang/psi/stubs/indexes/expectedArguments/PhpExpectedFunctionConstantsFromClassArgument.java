/*
 * Holds an expected value that accepts every constant of one class, stored as the class FQN.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Any constant of a class, by the class FQN.
 */
public class PhpExpectedFunctionConstantsFromClassArgument extends PhpExpectedFunctionArgument {
  public PhpExpectedFunctionConstantsFromClassArgument(@NotNull String classFqn, int argumentIndex, int order, @Nullable String argumentSet,
                                                       boolean flag, boolean fromAttribute) {
    super(classFqn, argumentIndex, order, argumentSet, flag, fromAttribute);
  }

  @Override
  public boolean matches(@NotNull PsiElement element) {
    // Any constant name passes and only the class part is checked, so \Foo matches both \Foo::A
    // and \Foo::B; a class part that is not a ClassReference fails.
    return element instanceof ClassConstantReference &&
           ((ClassConstantReference)element).getClassReference() instanceof ClassReference &&
           PhpLangUtil.equalsClassNames(getValue(), ((ClassReference)((ClassConstantReference)element).getClassReference()).getFQN());
  }
}
