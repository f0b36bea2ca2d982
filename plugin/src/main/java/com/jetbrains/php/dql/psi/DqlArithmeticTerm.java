/*
 * Member-less PSI interface over DqlElement for arithmetic term nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlArithmeticTerm extends DqlElement {
}
