/*
 * PSI interface for association path expression nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlAssociationPathExpression extends DqlElement {
}
