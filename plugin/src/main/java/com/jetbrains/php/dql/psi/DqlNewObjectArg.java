/*
 * PSI interface for new object argument nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlNewObjectArg extends DqlElement {
}
