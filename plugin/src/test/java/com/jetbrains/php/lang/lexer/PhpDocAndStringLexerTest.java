/*
 * Runs the PHPDoc comment lexer and the PHP string-literal lexer over short texts and compares
 * each token stream with an expected list, writing each token as its type, a colon and its text.
 */
package com.jetbrains.php.lang.lexer;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import com.intellij.psi.StringEscapesTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.lexer._PhpDocLexer;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpDocAndStringLexerTest {
  /**
   * Steps to the end of the text and fails if a token starts anywhere but where the previous one
   * ended. The check after the loop makes the last token end at the text's end.
   */
  private static List<String> lex(Lexer lexer, String text) {
    List<String> tokens = new ArrayList<>();
    lexer.start(text);
    int end = 0;
    for (; lexer.getTokenType() != null; lexer.advance()) {
      assertEquals(end, lexer.getTokenStart(), "tokens must cover the text without gaps");
      end = lexer.getTokenEnd();
      tokens.add(lexer.getTokenType() + ":" + lexer.getTokenText());
    }
    assertEquals(text.length(), end);
    return tokens;
  }

  @Test
  void docCommentTagValueIsReadAsTypesAndVariable() {
    // In the @param value, the union type is split at the pipe and at each namespace backslash,
    // and $x becomes its own variable token.
    List<String> tokens = lex(new FlexAdapter(new _PhpDocLexer()), "/**\n * Sum.\n * @param int|\\A\\B $x\n */");
    assertEquals(List.of("DOC_COMMENT_START:/**", "DOC_WHITESPACE:\n ", "DOC_LEADING_ASTERISK:*", "DOC_WHITESPACE: ",
                         "DOC_TEXT:Sum.", "DOC_WHITESPACE:\n ", "DOC_LEADING_ASTERISK:*", "DOC_WHITESPACE: ",
                         "DOC_TAG_NAME:@param", "DOC_WHITESPACE: ", "DOC_IDENTIFIER:int", "DOC_PIPE:|", "DOC_NAMESPACE:\\",
                         "DOC_IDENTIFIER:A", "DOC_NAMESPACE:\\", "DOC_IDENTIFIER:B", "DOC_WHITESPACE: ", "DOC_VARIABLE:$x",
                         "DOC_WHITESPACE:\n ", "DOC_COMMENT_END:*/"), tokens);
  }

  @Test
  void escapesDependOnTheQuotes() {
    String valid = StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN.toString();
    // In double quotes, \n, \x41 and \$ are valid escapes, while \q is not one and stays plain
    // string text.
    assertEquals(List.of("string:a", valid + ":\\n", valid + ":\\x41", "string:\\q", valid + ":\\$"),
                 lex(new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL, PhpStringLiteralLexer.DOUBLE_QUOTED), "a\\n\\x41\\q\\$"));
    // In single quotes only \' counts as an escape, and \n is left as literal text.
    assertEquals(List.of("single quoted string:\\n", valid + ":\\'"),
                 lex(new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, PhpStringLiteralLexer.SINGLE_QUOTED), "\\n\\'"));
  }
}
