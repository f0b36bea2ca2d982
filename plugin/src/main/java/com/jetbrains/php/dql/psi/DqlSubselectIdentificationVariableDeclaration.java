/*
 * PSI interface for subselect variable declarations; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSubselectIdentificationVariableDeclaration extends DqlElement {
}
