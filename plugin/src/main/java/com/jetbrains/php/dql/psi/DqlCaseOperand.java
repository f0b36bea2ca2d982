/*
 * Member-less PSI interface over DqlElement for case operand nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlCaseOperand extends DqlElement {
}
