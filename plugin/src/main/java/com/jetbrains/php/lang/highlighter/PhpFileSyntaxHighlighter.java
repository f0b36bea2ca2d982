package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The syntax highlighter of PHP files: the shared token table, plus the PHPDoc tokens, which the
 * highlighting lexer lexes inside doc comments.
 */
public class PhpFileSyntaxHighlighter extends BasicPhpFileSyntaxHighlighter {
  static {
    // Tag names and identifiers come from the highlighting lexer under their editor-only types.
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_TAG_NAME_FOR_EDITOR, PhpHighlightingData.DOC_TAG);
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_IDENTIFIER_FOR_EDITOR, PhpHighlightingData.DOC_IDENTIFIER);
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_VARIABLE, PhpHighlightingData.DOC_VAR);
    // Everything else in a doc comment takes the doc comment colour.
    ATTRIBUTES.put(PhpDocStubElementTypes.DOC_COMMENT, PhpHighlightingData.DOC_COMMENT);
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_COMMENT_START, PhpHighlightingData.DOC_COMMENT);
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_COMMENT_END, PhpHighlightingData.DOC_COMMENT);
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_COMMENT_DATA, PhpHighlightingData.DOC_COMMENT);
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_LEADING_ASTERISK, PhpHighlightingData.DOC_COMMENT);
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK, PhpHighlightingData.DOC_COMMENT);
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_TEXT, PhpHighlightingData.DOC_COMMENT);
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_WHITESPACE, PhpHighlightingData.DOC_COMMENT);
  }

  public PhpFileSyntaxHighlighter() {
    this(null, null);
  }

  public PhpFileSyntaxHighlighter(@Nullable Lexer lexer) {
    this(lexer, null);
  }

  /**
   * @param lexer the base lexer, or null for the PHP lexer
   */
  public PhpFileSyntaxHighlighter(@Nullable Lexer lexer, @Nullable Project project) {
    super(lexer);
    myProject = project;
  }

  @Override
  public @NotNull Lexer getHighlightingLexer() {
    return new PhpHighlightingLexer(myProject, myBaseLexer);
  }
}
