/*
 * Literal node whose integer child getter may return null.
 */
package com.jetbrains.php.dql.psi;

import org.jetbrains.annotations.Nullable;

public interface DqlLiteral extends DqlElement {
  @Nullable
  DqlInteger getInteger();
}
