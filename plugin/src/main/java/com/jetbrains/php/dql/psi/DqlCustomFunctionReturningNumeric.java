/*
 * Custom numeric function call node: a non-null name and a non-null list of scalar argument
 * expressions.
 */
package com.jetbrains.php.dql.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DqlCustomFunctionReturningNumeric extends DqlElement {
  @NotNull
  List<DqlScalarExpression> getScalarExpressionList();

  @NotNull
  DqlCustomFunctionName getCustomFunctionName();
}
