/*
 * PSI interface for aliased name nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlAliasedName extends DqlElement {
}
