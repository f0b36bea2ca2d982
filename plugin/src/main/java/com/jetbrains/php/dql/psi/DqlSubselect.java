/*
 * PSI interface for subselect nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSubselect extends DqlElement {
}
