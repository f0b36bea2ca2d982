/*
 * PSI interface for positional parameter nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlPositionalParameter extends DqlElement {
}
