/*
 * PSI interface for state field nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlStateField extends DqlElement {
}
