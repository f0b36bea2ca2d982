/*
 * Date-time expression node with two nullable children, so callers check each getter before use.
 */
package com.jetbrains.php.dql.psi;

import org.jetbrains.annotations.Nullable;

public interface DqlDateTimeExpression extends DqlElement {
  @Nullable
  DqlDateTimePrimary getDateTimePrimary();

  @Nullable
  DqlSubselect getSubselect();
}
