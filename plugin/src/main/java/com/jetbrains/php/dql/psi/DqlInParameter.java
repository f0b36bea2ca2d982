/*
 * PSI interface for in parameter nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlInParameter extends DqlElement {
}
