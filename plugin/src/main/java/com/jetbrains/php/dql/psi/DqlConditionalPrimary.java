/*
 * PSI interface for conditional primary nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlConditionalPrimary extends DqlElement {
}
