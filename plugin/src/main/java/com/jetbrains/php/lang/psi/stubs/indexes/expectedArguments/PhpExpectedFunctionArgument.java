package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * One value that an argument (or a return value, or an array key) is expected to take, as a
 * .phpstorm.meta.php expectedArguments(...) call or an attribute declares it.
 */
public abstract class PhpExpectedFunctionArgument {
  private final String myValue;
  private final int myArgumentIndex;
  private final int myOrder;
  private final @Nullable String myArgumentSet;
  private final boolean myFlag;
  private final boolean myFromAttribute;

  protected PhpExpectedFunctionArgument(@NotNull String value, int argumentIndex, int order, @Nullable String argumentSet,
                                        boolean flag, boolean fromAttribute) {
    myValue = value;
    myArgumentIndex = argumentIndex;
    myOrder = order;
    myArgumentSet = argumentSet;
    myFlag = flag;
    myFromAttribute = fromAttribute;
  }

  /**
   * The value as written: a constant FQN, "\Class::CONST", a class FQN or a literal's text.
   */
  public @NotNull String getValue() {
    return myValue;
  }

  /**
   * The value as a key is compared with: quotes dropped.
   */
  public @NotNull String getNormalizedValue() {
    return myValue;
  }

  /**
   * The position of the argument the value is for.
   */
  public int getArgumentIndex() {
    return myArgumentIndex;
  }

  /**
   * The position of the value among the values declared for the argument.
   */
  public int getOrder() {
    return myOrder;
  }

  /**
   * The name of the argumentsSet the value came from, if any.
   */
  public @Nullable String getArgumentSet() {
    return myArgumentSet;
  }

  /**
   * Whether the values may be combined with |, as bit flags.
   */
  public boolean isFlag() {
    return myFlag;
  }

  public boolean isFromAttribute() {
    return myFromAttribute;
  }

  /**
   * Whether the element in the code is this value.
   */
  public abstract boolean matches(@NotNull PsiElement element);

  /**
   * Code that writes this value.
   */
  public @NotNull PhpPsiElement createReference(@NotNull Project project) {
    return PhpPsiElementFactory.createPhpPsiFromText(project, PhpPsiElement.class, "<?php " + myValue + ";");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PhpExpectedFunctionArgument other = (PhpExpectedFunctionArgument)o;
    return myArgumentIndex == other.myArgumentIndex && myOrder == other.myOrder && myFlag == other.myFlag &&
           myFromAttribute == other.myFromAttribute && myValue.equals(other.myValue) && Objects.equals(myArgumentSet, other.myArgumentSet);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), myValue, myArgumentIndex, myOrder, myArgumentSet, myFlag, myFromAttribute);
  }

  @Override
  public String toString() {
    return myValue;
  }
}
