/*
 * Declares the text attribute keys that PHP highlighting picks from, each created once as an
 * interface constant under the external name that colour schemes store. A key that falls back to
 * another PHP key is declared below that key, so the fallback constant is already set when the
 * later key is created.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * The colour keys of PHP code. Each falls back to the platform's default key for its kind of
 * text, or to the PHP key it is a special case of (a private field to the instance field colour),
 * so a colour scheme that sets only the general key colours the special cases too.
 */
public interface PhpHighlightingData {
  /**
   * Also the fallback of PRIMITIVE_TYPE_HINT, so type hints such as int are coloured like keywords
   * unless a scheme sets them apart.
   */
  TextAttributesKey KEYWORD = createTextAttributesKey("PHP_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);
  TextAttributesKey CONSTANT = createTextAttributesKey("PHP_CONSTANT", DefaultLanguageHighlighterColors.CONSTANT);
  /**
   * Fallback of ALIAS_REFERENCE, so an alias name is coloured like a class by default.
   */
  TextAttributesKey CLASS = createTextAttributesKey("PHP_CLASS", DefaultLanguageHighlighterColors.CLASS_NAME);
  TextAttributesKey PARAMETER = createTextAttributesKey("PHP_PARAMETER", DefaultLanguageHighlighterColors.PARAMETER);
  /**
   * DOC_IDENTIFIER, DOC_VAR, DOC_PARAMETER, DOC_PROPERTY_IDENTIFIER, DOC_METHOD_IDENTIFIER and
   * DOC_TEMPLATE_PARAMETER all default to the doc tag value colour, but as separate keys each can
   * be recoloured alone.
   */
  TextAttributesKey DOC_IDENTIFIER = createTextAttributesKey("PHP_DOC_IDENTIFIER", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG_VALUE);
  TextAttributesKey FUNCTION = createTextAttributesKey("PHP_FUNCTION", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION);
  /**
   * Fallback of MAGIC_MEMBER_ACCESS, PROTECTED_INSTANCE_FIELD and PRIVATE_INSTANCE_FIELD, so
   * setting only this colour changes all four kinds of field access.
   */
  TextAttributesKey INSTANCE_FIELD = createTextAttributesKey("PHP_INSTANCE_FIELD", DefaultLanguageHighlighterColors.INSTANCE_FIELD);
  TextAttributesKey ATTRIBUTE = createTextAttributesKey("PHP_ATTRIBUTE", DefaultLanguageHighlighterColors.METADATA);
  TextAttributesKey STATIC_FIELD = createTextAttributesKey("PHP_STATIC_FIELD", DefaultLanguageHighlighterColors.STATIC_FIELD);
  /**
   * Magic member access falls back to the field colour, not to a method call colour.
   */
  TextAttributesKey MAGIC_MEMBER_ACCESS = createTextAttributesKey("PHP_MAGIC_MEMBER_ACCESS", INSTANCE_FIELD);
  TextAttributesKey IDENTIFIER = createTextAttributesKey("PHP_IDENTIFIER", DefaultLanguageHighlighterColors.IDENTIFIER);
  /**
   * Falls back to the platform static-method key rather than to INSTANCE_METHOD_CALL, so static
   * and instance calls are set independently.
   */
  TextAttributesKey STATIC_METHOD_CALL = createTextAttributesKey("PHP_STATIC_METHOD_CALL", DefaultLanguageHighlighterColors.STATIC_METHOD);
  TextAttributesKey PRIMITIVE_TYPE_HINT = createTextAttributesKey("PHP_PRIMITIVE_TYPE_HINT", KEYWORD);
  TextAttributesKey INTERFACE = createTextAttributesKey("PHP_INTERFACE", DefaultLanguageHighlighterColors.INTERFACE_NAME);
  /**
   * Fallback of the protected and private instance call keys below.
   */
  TextAttributesKey INSTANCE_METHOD_CALL = createTextAttributesKey("PHP_INSTANCE_METHOD_CALL", DefaultLanguageHighlighterColors.INSTANCE_METHOD);
  TextAttributesKey GOTO_LABEL = createTextAttributesKey("PHP_GOTO_LABEL", DefaultLanguageHighlighterColors.LABEL);
  TextAttributesKey FUNCTION_CALL = createTextAttributesKey("PHP_FUNCTION_CALL", DefaultLanguageHighlighterColors.FUNCTION_CALL);
  /**
   * Fallback of THIS_VAR and VAR_VAR, so $this and variable variables look like local variables by
   * default.
   */
  TextAttributesKey VAR = createTextAttributesKey("PHP_VAR", DefaultLanguageHighlighterColors.LOCAL_VARIABLE);
  /**
   * Fallback of EXEC_COMMAND, HEREDOC_CONTENT and DQL_EXPR, which all look like strings unless set
   * apart.
   */
  TextAttributesKey STRING = createTextAttributesKey("PHP_STRING", DefaultLanguageHighlighterColors.STRING);
  TextAttributesKey DOC_COMMENT = createTextAttributesKey("PHP_DOC_COMMENT", DefaultLanguageHighlighterColors.DOC_COMMENT);
  TextAttributesKey PARENTHESES = createTextAttributesKey("PHP_PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES);
  /**
   * Fallback of PHP_CONCATENATION, so the concatenation operator looks like other operators by
   * default.
   */
  TextAttributesKey OPERATION_SIGN = createTextAttributesKey("PHP_OPERATION_SIGN", DefaultLanguageHighlighterColors.OPERATION_SIGN);
  /**
   * Shares the platform parameter default with PARAMETER and DQL_PLACEHOLDER, yet is a key of its
   * own, so a scheme can colour named arguments apart from parameters.
   */
  TextAttributesKey NAMED_ARGUMENT = createTextAttributesKey("PHP_NAMED_ARGUMENT", DefaultLanguageHighlighterColors.PARAMETER);
  TextAttributesKey COMMA = createTextAttributesKey("PHP_COMMA", DefaultLanguageHighlighterColors.COMMA);
  TextAttributesKey PREDEFINED_SYMBOL = createTextAttributesKey("PHP_PREDEFINED_SYMBOL", DefaultLanguageHighlighterColors.PREDEFINED_SYMBOL);
  TextAttributesKey PHP_TAG = createTextAttributesKey("PHP_TAG", DefaultLanguageHighlighterColors.MARKUP_TAG);
  TextAttributesKey PHP_SCRIPTING = createTextAttributesKey("PHP_SCRIPTING", DefaultLanguageHighlighterColors.TEMPLATE_LANGUAGE_COLOR);
  TextAttributesKey NUMBER = createTextAttributesKey("PHP_NUMBER", DefaultLanguageHighlighterColors.NUMBER);
  TextAttributesKey EXEC_COMMAND = createTextAttributesKey("PHP_EXEC_COMMAND", STRING);
  TextAttributesKey DOC_VAR = createTextAttributesKey("PHP_DOC_VAR", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG_VALUE);
  TextAttributesKey COMMENT = createTextAttributesKey("PHP_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT);
  TextAttributesKey BAD_CHARACTER = createTextAttributesKey("PHP_BAD_CHARACTER", DefaultLanguageHighlighterColors.BAD_CHARACTER);
  TextAttributesKey ESCAPE_SEQUENCE = createTextAttributesKey("PHP_ESCAPE_SEQUENCE", DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE);
  TextAttributesKey DOC_TAG = createTextAttributesKey("PHP_DOC_TAG", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG);
  TextAttributesKey DOC_PARAMETER = createTextAttributesKey("PHP_DOC_PARAMETER", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG_VALUE);
  TextAttributesKey ALIAS_REFERENCE = createTextAttributesKey("PHP_ALIAS_REFERENCE", CLASS);
  TextAttributesKey SEMICOLON = createTextAttributesKey("PHP_SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON);
  /**
   * Falls back to the platform keyword key directly rather than to KEYWORD, so changing only the
   * PHP keyword colour leaves heredoc identifiers unchanged.
   */
  TextAttributesKey HEREDOC_ID = createTextAttributesKey("PHP_HEREDOC_ID", DefaultLanguageHighlighterColors.KEYWORD);
  TextAttributesKey HEREDOC_CONTENT = createTextAttributesKey("PHP_HEREDOC_CONTENT", STRING);
  TextAttributesKey DQL_PLACEHOLDER = createTextAttributesKey("PHP_DQL_PLACEHOLDER", DefaultLanguageHighlighterColors.PARAMETER);
  TextAttributesKey BRACKETS = createTextAttributesKey("PHP_BRACKETS", DefaultLanguageHighlighterColors.BRACKETS);
  TextAttributesKey BRACES = createTextAttributesKey("PHP_BRACES", DefaultLanguageHighlighterColors.BRACES);
  /**
   * Defaults to the PHP variable colour through VAR, so a scheme that changes VAR changes $this
   * too unless it sets this key.
   */
  TextAttributesKey THIS_VAR = createTextAttributesKey("PHP_THIS_VAR", VAR);
  TextAttributesKey PROTECTED_INSTANCE_METHOD_CALL = createTextAttributesKey("PHP_PROTECTED_INSTANCE_METHOD_CALL", INSTANCE_METHOD_CALL);
  TextAttributesKey PROTECTED_INSTANCE_FIELD = createTextAttributesKey("PHP_PROTECTED_INSTANCE_FIELD", INSTANCE_FIELD);
  TextAttributesKey PRIVATE_INSTANCE_METHOD_CALL = createTextAttributesKey("PHP_PRIVATE_INSTANCE_METHOD_CALL", INSTANCE_METHOD_CALL);
  TextAttributesKey PRIVATE_INSTANCE_FIELD = createTextAttributesKey("PHP_PRIVATE_INSTANCE_FIELD", INSTANCE_FIELD);
  TextAttributesKey PHP_CONCATENATION = createTextAttributesKey("PHP_CONCATENATION", OPERATION_SIGN);
  TextAttributesKey DOC_PROPERTY_IDENTIFIER = createTextAttributesKey("PHP_DOC_PROPERTY_IDENTIFIER", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG_VALUE);
  TextAttributesKey DOC_METHOD_IDENTIFIER = createTextAttributesKey("PHP_DOC_METHOD_IDENTIFIER", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG_VALUE);
  TextAttributesKey DOC_MARKUP = createTextAttributesKey("PHP_DOC_MARKUP", DefaultLanguageHighlighterColors.DOC_COMMENT_MARKUP);
  TextAttributesKey DQL_EXPR = createTextAttributesKey("PHP_DQL_EXPR", STRING);
  TextAttributesKey DOC_TEMPLATE_PARAMETER = createTextAttributesKey("PHP_DOC_TEMPLATE_PARAMETER", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG_VALUE);
  /**
   * Paired with ESCAPE_SEQUENCE: valid and invalid escapes fall back to different platform keys,
   * so they are told apart even in a scheme that sets neither PHP key.
   */
  TextAttributesKey INVALID_ESCAPE_SEQUENCE = createTextAttributesKey("PHP_INVALID_ESCAPE_SEQUENCE", DefaultLanguageHighlighterColors.INVALID_STRING_ESCAPE);
  TextAttributesKey VAR_VAR = createTextAttributesKey("PHP_VAR_VAR", VAR);
}
