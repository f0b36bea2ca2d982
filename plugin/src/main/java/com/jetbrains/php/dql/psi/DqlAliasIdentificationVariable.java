/*
 * Member-less PSI interface over DqlElement for alias identification variables.
 */
package com.jetbrains.php.dql.psi;

public interface DqlAliasIdentificationVariable extends DqlElement {
}
