package com.jetbrains.php.completion.expectedArguments;

import com.intellij.codeInsight.lookup.LookupElement;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import org.jetbrains.annotations.NotNull;

/**
 * The lookup item of a scalar expected argument value: written as the value is declared (a quoted
 * string, a number) or, inside a string literal, without its quotes.
 */
public class PhpExpectedFunctionScalarArgumentLookupElement extends LookupElement {
  private final PhpExpectedFunctionScalarArgument myArgument;
  private final boolean myInsideStringLiteral;

  public PhpExpectedFunctionScalarArgumentLookupElement(@NotNull PhpExpectedFunctionScalarArgument argument, boolean insideStringLiteral) {
    myArgument = argument;
    myInsideStringLiteral = insideStringLiteral;
  }

  @Override
  public @NotNull String getLookupString() {
    return myInsideStringLiteral ? myArgument.getNormalizedValue() : myArgument.getValue();
  }

  public boolean isInsideStringLiteral() {
    return myInsideStringLiteral;
  }
}
