/*
 * PSI interface for null comparison expressions; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlNullComparisonExpression extends DqlElement {
}
