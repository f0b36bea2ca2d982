/*
 * PSI interface for single-valued association fields, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSingleValuedAssociationField extends DqlElement {
}
