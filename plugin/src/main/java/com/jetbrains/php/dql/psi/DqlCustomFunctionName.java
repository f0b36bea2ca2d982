/*
 * PSI interface for custom function name nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlCustomFunctionName extends DqlElement {
}
