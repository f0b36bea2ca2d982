/*
 * Member-less PSI interface over DqlElement for single-valued association paths.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSingleValuedAssociationPathExpression extends DqlElement {
}
