/*
 * PSI interface for coalesce expression nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlCoalesceExpression extends DqlElement {
}
