/*
 * State field path node pairing two children declared non-null: an identification variable and a
 * state field.
 */
package com.jetbrains.php.dql.psi;

import org.jetbrains.annotations.NotNull;

public interface DqlStateFieldPathExpression extends DqlElement {
  @NotNull
  DqlIdentificationVariable getIdentificationVariable();

  @NotNull
  DqlStateField getStateField();
}
