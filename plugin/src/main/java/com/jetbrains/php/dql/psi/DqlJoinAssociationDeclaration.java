/*
 * PSI interface for join association declarations, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlJoinAssociationDeclaration extends DqlElement {
}
