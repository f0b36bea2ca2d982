/*
 * Gives the PHP regexp language a second, extended variant that accepts comment mode on top of the
 * base PHP capability set. The same capability set goes to the PHP lexer and parser, so both treat
 * the syntax alike. The variant also has its own file node type and language instance.
 */
package com.jetbrains.php.codeInsight.regexp;

import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import java.util.EnumSet;

import org.intellij.lang.regexp.RegExpCapability;
import org.intellij.lang.regexp.RegExpFile;
import org.intellij.lang.regexp.RegExpParserDefinition;
import org.jetbrains.annotations.NotNull;

/**
 * Extended version: /.../x
 *
 * @see PhpRegexpParserDefinition
 */
public class PhpRegexpExtendedParserDefinition extends RegExpParserDefinition {
  /**
   * A per-instance copy of the base set, so adding COMMENT_MODE here leaves the static base set
   * unchanged.
   */
  private final EnumSet<RegExpCapability> CAPABILITIES = EnumSet.copyOf(PhpRegexpParserDefinition.CAPABILITIES);

  public PhpRegexpExtendedParserDefinition() {
    CAPABILITIES.add(RegExpCapability.COMMENT_MODE);
  }

  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    // The lexer and parser must get the same set, or tokens and grammar would disagree.
    return new PhpRegexpParserDefinition.PhpRegExpLexer(CAPABILITIES);
  }

  @Override
  public PsiParser createParser(Project project) {
    return new PhpRegexpParserDefinition.PhpRegExpParser(CAPABILITIES);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return PhpElementTypes.PHP_REGEXP_EXTENDED_FILE;
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new RegExpFile(viewProvider, PhpRegexpExtendedLanguage.INSTANCE);
  }
}
