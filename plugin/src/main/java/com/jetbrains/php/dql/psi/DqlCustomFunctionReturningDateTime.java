/*
 * Custom date-time function call node: a non-null name plus a non-null list of scalar argument
 * expressions.
 */
package com.jetbrains.php.dql.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DqlCustomFunctionReturningDateTime extends DqlElement {
  @NotNull
  List<DqlScalarExpression> getScalarExpressionList();

  @NotNull
  DqlCustomFunctionName getCustomFunctionName();
}
