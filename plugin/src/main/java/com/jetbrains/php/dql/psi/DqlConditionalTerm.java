/*
 * Member-less PSI interface over DqlElement for conditional term nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlConditionalTerm extends DqlElement {
}
