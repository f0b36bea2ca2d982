/*
 * PSI interface for named parameter nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlNamedParameter extends DqlElement {
}
