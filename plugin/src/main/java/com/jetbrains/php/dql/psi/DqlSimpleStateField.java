/*
 * Member-less PSI interface over DqlElement for simple state fields.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSimpleStateField extends DqlElement {
}
