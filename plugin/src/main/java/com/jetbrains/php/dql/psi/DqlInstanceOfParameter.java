/*
 * Member-less PSI interface over DqlElement for instance of parameters.
 */
package com.jetbrains.php.dql.psi;

public interface DqlInstanceOfParameter extends DqlElement {
}
