/*
 * PSI interface for string primary nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlStringPrimary extends DqlElement {
}
