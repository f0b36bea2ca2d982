package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A PHP 8 attribute: #[Name(arguments)].
 */
public interface PhpAttribute extends PhpPsiElement, ParameterListOwner {
  @Nullable String getFQN();

  @Nullable ClassReference getClassReference();

  @Nullable ParameterList getParameterList();

  /**
   * The declaration the attribute is attached to.
   */
  @Nullable PhpAttributesOwner getOwner();

  /**
   * The arguments of the attribute.
   */
  PsiElement @NotNull [] getParameters();

  @Nullable PsiElement getParameter(int index);

  /**
   * The arguments as the index records them, in the order of getParameters().
   */
  @NotNull List<PhpAttributeArgument> getArguments();

  /**
   * The arguments as written, in order.
   */
  default @NotNull List<String> getArgumentsValues() {
    return getArguments().stream().map(PhpAttributeArgument::getValue).toList();
  }

  /**
   * One argument of an attribute.
   */
  interface PhpAttributeArgument {
    /**
     * The name of a named argument, or null.
     */
    @Nullable String getName();

    /**
     * The argument as written.
     */
    @NotNull String getValue();

    /**
     * The argument as the expected-arguments index reads a value (constant, class constant or
     * literal), or null for any other expression.
     */
    @Nullable PhpExpectedFunctionArgument getArgument();
  }

  PhpAttribute[] EMPTY_ARRAY = new PhpAttribute[0];
}
