/*
 * PSI interface for arithmetic factor nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlArithmeticFactor extends DqlElement {
}
