/*
 * PSI interface for result variable nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlResultVariable extends DqlElement {
}
