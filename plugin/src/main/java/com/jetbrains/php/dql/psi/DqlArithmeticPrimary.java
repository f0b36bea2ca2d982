/*
 * PSI interface for arithmetic primary nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlArithmeticPrimary extends DqlElement {
}
