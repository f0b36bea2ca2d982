/*
 * PSI interface for simple case expressions; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSimpleCaseExpression extends DqlElement {
}
