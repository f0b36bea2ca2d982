/*
 * Member-less PSI interface over DqlElement for range variable declarations.
 */
package com.jetbrains.php.dql.psi;

public interface DqlRangeVariableDeclaration extends DqlElement {
}
