/*
 * PSI interface for like expression nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlLikeExpression extends DqlElement {
}
