/*
 * PSI interface for update statement nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlUpdateStatement extends DqlElement {
}
