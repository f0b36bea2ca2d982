/*
 * Holds an expected value that is one class constant, keeping the class FQN and the constant name
 * apart for matching and for the index's serializer.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class constant: \Foo::BAR.
 */
public class PhpExpectedFunctionClassConstantArgument extends PhpExpectedFunctionArgument {
  private final String myClassFqn;
  private final String myConstantName;

  public PhpExpectedFunctionClassConstantArgument(@NotNull String classFqn, @NotNull String constantName, int argumentIndex, int order,
                                                  @Nullable String argumentSet, boolean flag, boolean fromAttribute) {
    // The base value joins the two parts, so \Foo and BAR give \Foo::BAR, which getValue and
    // createReference then use.
    super(classFqn + "::" + constantName, argumentIndex, order, argumentSet, flag, fromAttribute);
    myClassFqn = classFqn;
    myConstantName = constantName;
  }

  public @NotNull String getClassFqn() {
    return myClassFqn;
  }

  public @NotNull String getConstantName() {
    return myConstantName;
  }

  @Override
  public boolean matches(@NotNull PsiElement element) {
    if (!(element instanceof ClassConstantReference)) return false;
    ClassConstantReference reference = (ClassConstantReference)element;
    // The constant name must match exactly, while class names are compared with
    // PhpLangUtil.equalsClassNames; a class part that is not a ClassReference never matches.
    return myConstantName.equals(reference.getName()) &&
           reference.getClassReference() instanceof ClassReference &&
           PhpLangUtil.equalsClassNames(myClassFqn, ((ClassReference)reference.getClassReference()).getFQN());
  }
}
