/*
 * PSI interface for identification variable nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlIdentificationVariable extends DqlElement {
}
