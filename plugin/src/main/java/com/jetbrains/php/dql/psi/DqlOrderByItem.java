/*
 * PSI interface for order by item nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlOrderByItem extends DqlElement {
}
