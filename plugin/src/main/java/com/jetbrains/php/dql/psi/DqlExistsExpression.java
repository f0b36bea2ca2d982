/*
 * PSI interface for exists expression nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlExistsExpression extends DqlElement {
}
