/*
 * Parses a type-alias style tag body: a name, given either as a doc identifier or as anything
 * PhpDocVarTagParser.parseVar accepts, then an optional '=' text token and a type list. The
 * superclass contents parsing then runs in every case, even when no name was found.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

import org.jetbrains.annotations.NotNull;

public abstract class PhpDocTypeTagParser extends PhpDocTagParser {
  @Override
  protected boolean parseContents(PhpPsiBuilder builder) {
    if (builder.compareAndEat(DOC_IDENTIFIER) || PhpDocVarTagParser.parseVar(builder)) {
      compareAndEatText(builder, "="); // optional '=' before the types
      parseTypes(builder);
    }
    return super.parseContents(builder);
  }

  public static boolean compareAndEatText(@NotNull PhpPsiBuilder builder, String text) {
    return compareAndEatWithText(builder, text, DOC_TEXT);
  }

  /**
   * Consumes one token only when both its type and its exact text match; on a mismatch the builder
   * does not move and false is returned.
   */
  public static boolean compareAndEatWithText(@NotNull PhpPsiBuilder builder, String text, IElementType tokenType) {
    if (builder.getTokenType() == tokenType && text.equals(builder.getTokenText())) {
      builder.advanceLexer();
      return true;
    }
    return false;
  }
}
