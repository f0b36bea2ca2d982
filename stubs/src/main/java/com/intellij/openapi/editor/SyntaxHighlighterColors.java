// Stand-in for the IDE platform's SyntaxHighlighterColors: keys of the common syntax styles.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

/**
 * Keys are made here under these plain names with no fallback key, whereas the platform's fields
 * reuse the keys of DefaultLanguageHighlighterColors.
 */
public final class SyntaxHighlighterColors {
  public static final TextAttributesKey KEYWORD = TextAttributesKey.createTextAttributesKey("KEYWORD");
  public static final TextAttributesKey STRING = TextAttributesKey.createTextAttributesKey("STRING");
  public static final TextAttributesKey NUMBER = TextAttributesKey.createTextAttributesKey("NUMBER");
  public static final TextAttributesKey DOT = TextAttributesKey.createTextAttributesKey("DOT");
  public static final TextAttributesKey COMMA = TextAttributesKey.createTextAttributesKey("COMMA");
  public static final TextAttributesKey PARENTHS = TextAttributesKey.createTextAttributesKey("PARENTHS");
  public static final TextAttributesKey JAVA_SEMICOLON = TextAttributesKey.createTextAttributesKey("JAVA_SEMICOLON");
  public static final TextAttributesKey OPERATION_SIGN = TextAttributesKey.createTextAttributesKey("OPERATION_SIGN");
  public static final TextAttributesKey BRACES = TextAttributesKey.createTextAttributesKey("BRACES");
  public static final TextAttributesKey LINE_COMMENT = TextAttributesKey.createTextAttributesKey("LINE_COMMENT");

  private SyntaxHighlighterColors() {
  }
}
