/*
 * PSI interface for partial field set nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlPartialFieldSet extends DqlElement {
}
