/*
 * PSI interface for boolean primary nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlBooleanPrimary extends DqlElement {
}
