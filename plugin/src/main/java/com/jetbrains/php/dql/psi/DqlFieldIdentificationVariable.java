/*
 * PSI interface for field identification variables, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlFieldIdentificationVariable extends DqlElement {
}
