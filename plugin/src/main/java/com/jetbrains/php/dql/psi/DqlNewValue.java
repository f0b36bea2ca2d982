/*
 * Member-less PSI interface over DqlElement for new value nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlNewValue extends DqlElement {
}
