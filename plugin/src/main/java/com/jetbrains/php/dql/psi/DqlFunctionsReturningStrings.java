/*
 * PSI interface for string function nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlFunctionsReturningStrings extends DqlElement {
}
