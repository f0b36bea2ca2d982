// Stand-in for the IDE platform's RegExpLanguageHost: an element holding a regular expression tells the regexp
// support which syntax its dialect allows.
package org.intellij.lang.regexp;

import org.intellij.lang.regexp.psi.RegExpBoundary;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.intellij.lang.regexp.psi.RegExpNamedGroupRef;
import org.intellij.lang.regexp.psi.RegExpNumber;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RegExpLanguageHost {
  boolean characterNeedsEscaping(char c);

  boolean supportsPerl5EmbeddedComments();

  boolean supportsPossessiveQuantifiers();

  boolean supportsPythonConditionalRefs();

  boolean supportsNamedGroupSyntax(RegExpGroup group);

  boolean supportsNamedGroupRefSyntax(RegExpNamedGroupRef ref);

  boolean supportsExtendedHexCharacter(RegExpChar regExpChar);

  default boolean supportsBoundary(RegExpBoundary boundary) {
    return true;
  }

  boolean isValidCategory(@NotNull String category);

  String @NotNull [][] getAllKnownProperties();

  @Nullable String getPropertyDescription(@Nullable String name);

  String @NotNull [][] getKnownCharacterClasses();

  /**
   * This stub always gives null, while the platform's default reads the value from the number's
   * text.
   */
  default @Nullable Number getQuantifierValue(@NotNull RegExpNumber number) {
    return null;
  }
}
