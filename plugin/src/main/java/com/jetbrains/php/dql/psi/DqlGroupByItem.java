/*
 * PSI interface for group by item nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlGroupByItem extends DqlElement {
}
