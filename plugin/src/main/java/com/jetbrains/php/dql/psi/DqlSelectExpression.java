/*
 * PSI interface for select expression nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSelectExpression extends DqlElement {
}
