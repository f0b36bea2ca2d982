/*
 * PSI interface for conditional factor nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlConditionalFactor extends DqlElement {
}
