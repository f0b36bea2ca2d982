package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The values that #[ExpectedValues] attributes declare for a function's return value, for its
 * parameters and for fields: each argument of the attribute, or each element of an array argument,
 * read as the expected-arguments index reads a value, and marked as coming from an attribute.
 */
public class PhpExpectedFunctionArgumentsRegistry extends PhpAttributesRegistryBase<PhpExpectedFunctionArgument> {
  public static final String EXPECTED_VALUES_FQN = "\\JetBrains\\PhpStorm\\ExpectedValues";

  public static final PhpExpectedFunctionArgumentsRegistry INSTANCE = new PhpExpectedFunctionArgumentsRegistry();

  /**
   * The values an element is known to hold; they come from the same attributes, looked up through
   * references to what they resolve to.
   */
  public static final PhpExpectedFunctionArgumentsRegistry INFERRED_VALUES_INSTANCE = new PhpExpectedFunctionArgumentsRegistry();

  @Override
  protected @NotNull List<PhpExpectedFunctionArgument> getParameterValuesInner(@NotNull Function function, int parameterNumber) {
    Parameter[] parameters = function.getParameters();
    return parameterNumber < parameters.length ? getAttributeValues(parameters[parameterNumber], parameterNumber)
                                               : Collections.emptyList();
  }

  @Override
  protected @NotNull List<PhpExpectedFunctionArgument> getValuesInner(Function function) {
    return getAttributeValues(function, -1);
  }

  @Override
  protected @NotNull List<PhpExpectedFunctionArgument> getValues(Field field) {
    return getAttributeValues(field, -1);
  }

  private static @NotNull List<PhpExpectedFunctionArgument> getAttributeValues(@NotNull PhpAttributesOwner owner, int argumentIndex) {
    List<PhpExpectedFunctionArgument> result = new ArrayList<>();
    int order = 0;
    for (PhpAttribute attribute : owner.getAttributes(EXPECTED_VALUES_FQN)) {
      for (PsiElement argument : attribute.getParameters()) {
        for (PsiElement value : getValueElements(argument)) {
          result.addAll(PhpExpectedFunctionArgumentsIndex.getExpectedFunctionArguments(value, argumentIndex, order++, null, true));
        }
      }
    }
    return result;
  }

  /** The elements of an array argument, or the argument itself. */
  private static @NotNull List<PsiElement> getValueElements(@NotNull PsiElement argument) {
    if (!(argument instanceof ArrayCreationExpression)) return Collections.singletonList(argument);
    List<PsiElement> values = new ArrayList<>();
    for (PsiElement child = argument.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpElementTypes.ARRAY_VALUE) && child instanceof PhpPsiElement) {
        PsiElement value = ((PhpPsiElement)child).getFirstPsiChild();
        if (value != null) values.add(value);
      }
    }
    return values;
  }
}
