/*
 * Defines the PHP (PCRE) regexp dialect on the shared regexp infrastructure. It fixes the
 * capability set and supplies a lexer and parser that recognise PCRE conditionals whose condition
 * is a lookaround, such as (?(?=a)b|c). The lexer rewrites the generic conditional-reference token
 * into a PCRE_COND_REF token followed by the lookaround token. The parser then expects that token
 * pair when it reads the condition.
 */
package com.jetbrains.php.codeInsight.regexp;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import java.util.EnumSet;

import org.intellij.lang.regexp.RegExpCapability;
import org.intellij.lang.regexp.RegExpFile;
import org.intellij.lang.regexp.RegExpLexer;
import org.intellij.lang.regexp.RegExpParser;
import org.intellij.lang.regexp.RegExpParserDefinition;
import org.intellij.lang.regexp.RegExpTT;
import org.jetbrains.annotations.NotNull;

public class PhpRegexpParserDefinition extends RegExpParserDefinition {
  /** The file element type of a PHP regexp fragment. */
  public static final IFileElementType PHP_REGEXP_FILE_TYPE = PhpElementTypes.PHP_REGEXP_FILE;

  /**
   * Public and mutable, and read by the extended definition as the seed of its own copy, so
   * changes here reach both dialects.
   */
  public static final EnumSet<RegExpCapability> CAPABILITIES = EnumSet.of(RegExpCapability.DANGLING_METACHARACTERS,
                               RegExpCapability.OMIT_NUMBERS_IN_QUANTIFIERS,
                               RegExpCapability.POSIX_BRACKET_EXPRESSIONS,
                               RegExpCapability.UNICODE_CATEGORY_SHORTHAND,
                               RegExpCapability.EXTENDED_UNICODE_CHARACTER,
                               RegExpCapability.ONE_HEX_CHAR_ESCAPE,
                               RegExpCapability.ALLOW_HORIZONTAL_WHITESPACE_CLASS,
                               RegExpCapability.PCRE_BACK_REFERENCES,
                               RegExpCapability.CARET_NEGATED_PROPERTIES,
                               RegExpCapability.OCTAL_NO_LEADING_ZERO,
                               RegExpCapability.MIN_OCTAL_2_DIGITS);

  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new PhpRegExpLexer(CAPABILITIES);
  }

  @Override
  public PsiParser createParser(Project project) {
    return new PhpRegExpParser(CAPABILITIES);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return PhpElementTypes.PHP_REGEXP_FILE;
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new RegExpFile(viewProvider, PhpRegexpLanguage.INSTANCE);
  }

  /**
   * Shared by the lexer, which decides whether a conditional is PCRE style, and by the parser,
   * which checks the token after PCRE_COND_REF.
   */
  private static final TokenSet LOOKAROUND_ASSERTIONS = TokenSet.create(
    RegExpTT.POS_LOOKAHEAD,
    RegExpTT.NEG_LOOKAHEAD,
    RegExpTT.POS_LOOKBEHIND,
    RegExpTT.NEG_LOOKBEHIND
  );

  public static class PhpRegExpParser extends RegExpParser {
    public PhpRegExpParser(final EnumSet<RegExpCapability> capabilities) {
      super(capabilities);
    }

    /**
     * For PCRE conditions it consumes one lookaround token and then parses the condition body as a
     * normal pattern. If the lookaround is missing it reports an error but still parses the
     * pattern, so the tree stays complete.
     */
    @Override
    protected void parseCondRefName(PsiBuilder builder, IElementType condRefType) {
      // a PCRE condition is expected to be a lookaround assertion: (?(?=...)yes|no)
      if (condRefType != RegExpTT.PCRE_COND_REF) {
        super.parseCondRefName(builder, condRefType);
      }
      else {
        if (LOOKAROUND_ASSERTIONS.contains(builder.getTokenType())) {
          builder.advanceLexer();
        }
        else {
          builder.error(PhpBundle.message("lookaround.assertion.expected"));
        }
        parsePattern(builder);
      }
    }
  }

  /**
   * Post-processes the base lexer's tokens so that PCRE conditionals reach the parser as
   * PCRE_COND_REF plus a lookaround token.
   */
  public static class PhpRegExpLexer extends RegExpLexer {
    /**
     * Kept so that the probe lexer in isPCRECondRef tokenizes with exactly the same capabilities.
     */
    private final EnumSet<RegExpCapability> myCapabilities;

    public PhpRegExpLexer(EnumSet<RegExpCapability> capabilities) {
      super(capabilities);
      myCapabilities = capabilities;
    }

    @Override
    protected void lookAhead(@NotNull Lexer baseLexer) {
      // For "(?(?=a)b|c)", the generic token spans offsets 0 to 3 ("(?("). A PCRE_COND_REF token
      // ending at offset 2 is emitted. The base lexer then restarts at offset 2, so "(?=" is lexed
      // again as POS_LOOKAHEAD.
      if (baseLexer.getTokenType() == RegExpTT.PYTHON_COND_REF && isPCRECondRef(baseLexer)) {
        // we are inside of '(?(' for PCRE conditions
        addToken(baseLexer.getTokenEnd() - 1, RegExpTT.PCRE_COND_REF);
        baseLexer.start(baseLexer.getBufferSequence(), baseLexer.getTokenEnd() - 1, baseLexer.getBufferEnd());
      }
      else {
        super.lookAhead(baseLexer);
      }
    }

    /**
     * Probes without moving the base lexer: a fresh lexer starts at the last '(' of the current
     * token, and its first token decides the case.
     */
    private boolean isPCRECondRef(@NotNull Lexer baseLexer) {
      RegExpLexer tmpLexer = new RegExpLexer(myCapabilities);
      tmpLexer.start(baseLexer.getBufferSequence(), baseLexer.getTokenEnd() - 1, baseLexer.getBufferEnd());
      return LOOKAROUND_ASSERTIONS.contains(tmpLexer.getTokenType());
    }
  }
}
