/*
 * PSI interface for empty collection comparisons, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlEmptyCollectionComparisonExpression extends DqlElement {
}
