/*
 * PSI interface for abstract schema name nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlAbstractSchemaName extends DqlElement {
}
