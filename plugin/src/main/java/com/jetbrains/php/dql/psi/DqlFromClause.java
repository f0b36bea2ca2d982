/*
 * Member-less PSI interface over DqlElement for from clause nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlFromClause extends DqlElement {
}
