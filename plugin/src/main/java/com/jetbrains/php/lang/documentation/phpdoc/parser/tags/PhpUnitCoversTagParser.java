/*
 * Parses covers-style references the way the see tag does. In addition, DOC_LAB, DOC_RAB and a
 * DOC_TEXT token whose text is '!' count as reference identifier tokens.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitCoversTagParser extends PhpDocSeeTagParser {
  @Override
  protected boolean isAllowedRefIdentifierTokens(@NotNull PhpPsiBuilder builder) {
    if (super.isAllowedRefIdentifierTokens(builder)) return true;
    return isAllowedPhpUnitRefIdentifierToken(builder.getTokenType(), builder.getTokenText());
  }

  public static boolean isAllowedPhpUnitRefIdentifierToken(IElementType tokenType, String builderTokenText) {
    // && binds tighter than ||, so the '!' text check applies only to DOC_TEXT; the angle tokens
    // match on type alone.
    return tokenType == DOC_LAB || tokenType == DOC_RAB || tokenType == DOC_TEXT && "!".equals(builderTokenText);
  }
}
