/*
 * Collection-valued association field node whose field identification variable child is declared
 * non-null.
 */
package com.jetbrains.php.dql.psi;

import org.jetbrains.annotations.NotNull;

public interface DqlCollectionValuedAssociationField extends DqlElement {
  @NotNull
  DqlFieldIdentificationVariable getFieldIdentificationVariable();
}
