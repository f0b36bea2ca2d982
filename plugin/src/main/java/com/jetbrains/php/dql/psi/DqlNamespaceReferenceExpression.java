/*
 * Member-less PSI interface over DqlElement for namespace reference expressions.
 */
package com.jetbrains.php.dql.psi;

public interface DqlNamespaceReferenceExpression extends DqlElement {
}
