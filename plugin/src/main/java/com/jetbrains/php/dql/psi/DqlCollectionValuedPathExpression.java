/*
 * Member-less PSI interface over DqlElement for collection-valued path expressions.
 */
package com.jetbrains.php.dql.psi;

public interface DqlCollectionValuedPathExpression extends DqlElement {
}
