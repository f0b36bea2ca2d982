/*
 * PSI interface for select statement nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSelectStatement extends DqlElement {
}
