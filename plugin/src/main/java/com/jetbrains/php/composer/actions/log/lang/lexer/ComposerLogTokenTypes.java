package com.jetbrains.php.composer.actions.log.lang.lexer;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.composer.actions.log.lang.ComposerLogLanguage;

/**
 * The tokens of a Composer log (see ComposerLogLexer): a message id, a settings tag with its text, a command tag with the
 * command, output lines and summary lines; line breaks are white space.
 */
public interface ComposerLogTokenTypes {
  IElementType MESSAGE_ID = new IElementType("MESSAGE_ID", ComposerLogLanguage.INSTANCE);
  IElementType SETTINGS_ID_TAG_START = new IElementType("SETTINGS_ID_TAG_START", ComposerLogLanguage.INSTANCE);
  IElementType TEXT = new IElementType("TEXT", ComposerLogLanguage.INSTANCE);
  IElementType COMMAND_TAG_START = new IElementType("COMMAND_TAG_START", ComposerLogLanguage.INSTANCE);
  IElementType COMMAND_TEXT = new IElementType("COMMAND_TEXT", ComposerLogLanguage.INSTANCE);
  IElementType OUTPUT_TEXT = new IElementType("OUTPUT_TEXT", ComposerLogLanguage.INSTANCE);
  IElementType SUMMARY_TEXT = new IElementType("SUMMARY_TEXT", ComposerLogLanguage.INSTANCE);

  TokenSet WHITESPACES = TokenSet.create(TokenType.WHITE_SPACE);
  TokenSet COMMENTS = TokenSet.EMPTY;
  TokenSet STRING_LITERALS = TokenSet.EMPTY;
}
