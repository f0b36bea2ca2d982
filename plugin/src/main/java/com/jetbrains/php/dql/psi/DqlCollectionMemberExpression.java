/*
 * PSI interface for collection member expressions, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlCollectionMemberExpression extends DqlElement {
}
