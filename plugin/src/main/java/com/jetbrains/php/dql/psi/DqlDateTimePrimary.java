/*
 * Date-time primary node exposing four optional children; each getter may return null, so callers
 * must null-check every one.
 */
package com.jetbrains.php.dql.psi;

import org.jetbrains.annotations.Nullable;

public interface DqlDateTimePrimary extends DqlElement {
  @Nullable
  DqlAggregateExpression getAggregateExpression();

  @Nullable
  DqlFunctionsReturningDateTime getFunctionsReturningDateTime();

  @Nullable
  DqlInputParameter getInputParameter();

  @Nullable
  DqlStateFieldPathExpression getStateFieldPathExpression();
}
