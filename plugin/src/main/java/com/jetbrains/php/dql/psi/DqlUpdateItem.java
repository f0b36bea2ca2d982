/*
 * Member-less PSI interface over DqlElement for update item nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlUpdateItem extends DqlElement {
}
