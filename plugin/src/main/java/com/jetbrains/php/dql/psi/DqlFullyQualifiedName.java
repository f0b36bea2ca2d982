/*
 * PSI interface for fully qualified name nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlFullyQualifiedName extends DqlElement {
}
