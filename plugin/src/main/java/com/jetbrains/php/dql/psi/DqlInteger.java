/*
 * PSI interface for integer nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlInteger extends DqlElement {
}
