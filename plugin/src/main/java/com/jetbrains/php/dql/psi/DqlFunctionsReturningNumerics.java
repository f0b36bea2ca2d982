/*
 * PSI interface for numeric function nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlFunctionsReturningNumerics extends DqlElement {
}
