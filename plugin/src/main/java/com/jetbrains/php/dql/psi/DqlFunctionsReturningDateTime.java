/*
 * Member-less PSI interface over DqlElement for date-time function nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlFunctionsReturningDateTime extends DqlElement {
}
