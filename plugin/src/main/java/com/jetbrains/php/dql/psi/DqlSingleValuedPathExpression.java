/*
 * PSI interface for single-valued path expressions; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSingleValuedPathExpression extends DqlElement {
}
