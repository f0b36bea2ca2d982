/*
 * PSI interface for identification variable declarations, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlIdentificationVariableDeclaration extends DqlElement {
}
