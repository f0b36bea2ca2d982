package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A case of an enum.
 */
public interface PhpEnumCase extends Field {
  PhpEnumCase[] EMPTY_ARRAY = new PhpEnumCase[0];

  /**
   * The value of a backed enum case, or null for a pure enum.
   */
  @Nullable PhpExpression getExpression();

  /**
   * The value of a backed case, when it can be worked out without running code.
   */
  @Nullable PhpDefaultValueDescriptor getDefaultValueDescriptor();

  enum MatchResult {
    MATCHES, DOES_NOT_MATCH, UNKNOWN
  }

  /**
   * The known value of a backed enum case.
   */
  interface PhpDefaultValueDescriptor {
    /**
     * The value as it is written in code.
     */
    @NotNull String getValue();

    /**
     * Whether the given expression stands for the same value.
     */
    @NotNull MatchResult match(@NotNull PsiElement expression);
  }
}
