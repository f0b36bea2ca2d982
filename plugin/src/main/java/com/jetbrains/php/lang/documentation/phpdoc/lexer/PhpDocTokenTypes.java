package com.jetbrains.php.lang.documentation.phpdoc.lexer;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLanguage;

/**
 * Token types of PHPDoc comments, as {@link _PhpDocLexer} gives them. The *_FOR_EDITOR types are
 * not made by the lexer: the editor's lexers put them in place of names it highlights apart.
 */
public interface PhpDocTokenTypes {
  IElementType WHITE_SPACE = TokenType.WHITE_SPACE;

  IElementType DOC_COMMENT_START = new IElementType("DOC_COMMENT_START", PhpLanguage.INSTANCE);
  IElementType DOC_COMMENT_END = new IElementType("DOC_COMMENT_END", PhpLanguage.INSTANCE);
  IElementType DOC_LEADING_ASTERISK = new IElementType("DOC_LEADING_ASTERISK", PhpLanguage.INSTANCE);
  /** The leading asterisk under the other name that some callers use. */
  IElementType DOC_COMMENT_LEADING_ASTERISK = DOC_LEADING_ASTERISK;
  IElementType DOC_WHITESPACE = new IElementType("DOC_WHITESPACE", PhpLanguage.INSTANCE);
  IElementType DOC_TEXT = new IElementType("DOC_TEXT", PhpLanguage.INSTANCE);
  IElementType DOC_IGNORED = new IElementType("DOC_IGNORED", PhpLanguage.INSTANCE);
  /** Free comment text as the highlighting lexer merges it, for the HTML layer. */
  IElementType DOC_COMMENT_DATA = new IElementType("DOC_COMMENT_DATA", PhpLanguage.INSTANCE);
  IElementType DOC_TAG_NAME = new IElementType("DOC_TAG_NAME", PhpLanguage.INSTANCE);
  IElementType DOC_TAG_NAME_FOR_EDITOR = new IElementType("DOC_TAG_NAME_FOR_EDITOR", PhpLanguage.INSTANCE);
  IElementType DOC_IDENTIFIER = new IElementType("DOC_IDENTIFIER", PhpLanguage.INSTANCE);
  IElementType DOC_IDENTIFIER_FOR_EDITOR = new IElementType("DOC_IDENTIFIER_FOR_EDITOR", PhpLanguage.INSTANCE);
  IElementType DOC_VARIABLE = new IElementType("DOC_VARIABLE", PhpLanguage.INSTANCE);
  IElementType DOC_NAMESPACE = new IElementType("DOC_NAMESPACE", PhpLanguage.INSTANCE);
  IElementType DOC_STATIC = new IElementType("DOC_STATIC", PhpLanguage.INSTANCE);
  IElementType DOC_STRING = new IElementType("DOC_STRING", PhpLanguage.INSTANCE);
  IElementType DOC_METHOD_DESCRIPTION = new IElementType("DOC_METHOD_DESCRIPTION", PhpLanguage.INSTANCE);
  IElementType DOC_HTML_TAG = new IElementType("DOC_HTML_TAG", PhpLanguage.INSTANCE);
  IElementType DOC_URL = new IElementType("DOC_URL", PhpLanguage.INSTANCE);
  IElementType DOC_MAIL = new IElementType("DOC_MAIL", PhpLanguage.INSTANCE);
  IElementType DOC_PIPE = new IElementType("DOC_PIPE", PhpLanguage.INSTANCE);
  IElementType DOC_AMPERSAND = new IElementType("DOC_AMPERSAND", PhpLanguage.INSTANCE);
  IElementType DOC_QUESTION_MARK = new IElementType("DOC_QUESTION_MARK", PhpLanguage.INSTANCE);
  IElementType DOC_COMMA = new IElementType("DOC_COMMA", PhpLanguage.INSTANCE);
  IElementType DOC_DOT = new IElementType("DOC_DOT", PhpLanguage.INSTANCE);
  IElementType DOC_HASH = new IElementType("DOC_HASH", PhpLanguage.INSTANCE);
  IElementType DOC_ARROW = new IElementType("DOC_ARROW", PhpLanguage.INSTANCE);
  IElementType DOC_LPAREN = new IElementType("DOC_LPAREN", PhpLanguage.INSTANCE);
  IElementType DOC_RPAREN = new IElementType("DOC_RPAREN", PhpLanguage.INSTANCE);
  IElementType DOC_LBRACE = new IElementType("DOC_LBRACE", PhpLanguage.INSTANCE);
  IElementType DOC_RBRACE = new IElementType("DOC_RBRACE", PhpLanguage.INSTANCE);
  IElementType DOC_LBRACKET = new IElementType("DOC_LBRACKET", PhpLanguage.INSTANCE);
  IElementType DOC_RBRACKET = new IElementType("DOC_RBRACKET", PhpLanguage.INSTANCE);
  /** "&lt;" and "&gt;" of a generic type such as array&lt;int, string&gt;. */
  IElementType DOC_LAB = new IElementType("DOC_LAB", PhpLanguage.INSTANCE);
  IElementType DOC_RAB = new IElementType("DOC_RAB", PhpLanguage.INSTANCE);

  /** The tokens where a tag's value ends: the next line's leading asterisk, the next tag or the end of the comment. */
  TokenSet DOC_TAG_VALUE_END = TokenSet.create(DOC_LEADING_ASTERISK, DOC_TAG_NAME, DOC_COMMENT_END);
}
