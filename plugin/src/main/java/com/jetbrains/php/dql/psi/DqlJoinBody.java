/*
 * Member-less PSI interface over DqlElement for join body nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlJoinBody extends DqlElement {
}
