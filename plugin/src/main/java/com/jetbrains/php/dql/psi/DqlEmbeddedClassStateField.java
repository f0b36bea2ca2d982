/*
 * PSI interface for embedded class state fields; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlEmbeddedClassStateField extends DqlElement {
}
