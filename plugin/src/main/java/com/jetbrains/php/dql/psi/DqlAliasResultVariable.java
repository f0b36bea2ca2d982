/*
 * PSI interface for alias result variable nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlAliasResultVariable extends DqlElement {
}
