/*
 * Member-less PSI interface over DqlElement for identifier nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlIdentifier extends DqlElement {
}
