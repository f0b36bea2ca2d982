/*
 * Holds an expected value that is one global constant, stored by its FQN.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A global constant, by its FQN.
 */
public class PhpExpectedFunctionConstantArgument extends PhpExpectedFunctionArgument {
  public PhpExpectedFunctionConstantArgument(@NotNull String fqn, int argumentIndex, int order, @Nullable String argumentSet,
                                             boolean flag, boolean fromAttribute) {
    super(fqn, argumentIndex, order, argumentSet, flag, fromAttribute);
  }

  @Override
  public boolean matches(@NotNull PsiElement element) {
    // Only the short name is compared, so a value of \NS\FOO matches any constant reference named
    // FOO.
    return element instanceof ConstantReference &&
           PhpLangUtil.equalsConstantNames(PhpLangUtil.toShortName(getValue()), ((ConstantReference)element).getName());
  }
}
