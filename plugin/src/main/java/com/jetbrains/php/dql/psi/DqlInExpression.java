/*
 * PSI interface for in expression nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlInExpression extends DqlElement {
}
