/*
 * PSI interface for input parameter nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlInputParameter extends DqlElement {
}
