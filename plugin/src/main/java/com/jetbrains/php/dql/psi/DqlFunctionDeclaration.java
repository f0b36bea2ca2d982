/*
 * PSI interface for function declaration nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlFunctionDeclaration extends DqlElement {
}
