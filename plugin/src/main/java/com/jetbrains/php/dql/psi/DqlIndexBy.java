/*
 * Member-less PSI interface over DqlElement for index by nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlIndexBy extends DqlElement {
}
