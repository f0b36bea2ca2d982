/*
 * Runs the Blade lexer over short templates and compares its tokens as TYPE:text strings, with
 * consecutive tokens of one type glued together. The cases cover echo braces, if/endif with a
 * parameter, a Blade comment, a CSS at-rule that stays text, and a custom directive whose
 * parameter holds nested parentheses.
 */
package com.jetbrains.php.blade.lexer;

import com.intellij.lexer.Lexer;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BladeCustomizedLexerTest {
  /** Token types and texts, runs of one type joined (the lexer gives template text a char at a time). */
  private static List<String> lex(String text) {
    Lexer lexer = BladeCustomizedLexer.newInstance(null);
    lexer.start(text, 0, text.length(), 0);
    List<String> result = new ArrayList<>();
    Object last = null;
    for (; lexer.getTokenType() != null; lexer.advance()) {
      String token = text.substring(lexer.getTokenStart(), lexer.getTokenEnd());
      // Empty tokens are skipped before last is updated, so they neither show up nor split a run
      // of the previous type.
      if (token.isEmpty()) continue;
      if (lexer.getTokenType() == last) {
        result.set(result.size() - 1, result.get(result.size() - 1) + token);
      }
      else {
        // The token type prints its name, which is why the if and endif entries are built from the
        // BladeTokenTypes constants.
        result.add(lexer.getTokenType() + ":" + token);
      }
      last = lexer.getTokenType();
    }
    return result;
  }

  @Test
  void templateGivesEchoDirectiveAndCommentTokens() {
    assertEquals(List.of("BLADE_HTML_TEXT:<div>", "TEXT_BLOCK_START:{{", "TEXT_BLOCK_CONTENT: $name ", "TEXT_BLOCK_END:}}",
                         "BLADE_HTML_TEXT:</div>", BladeTokenTypes.IF_DIRECTIVE + ":@if", "DIRECTIVE_LBRACE:(",
                         "DIRECTIVE_PARAMETER_CONTENT:$x", "DIRECTIVE_RBRACE:)", "BLADE_HTML_TEXT:ok",
                         BladeTokenTypes.ENDIF_DIRECTIVE + ":@endif", "COMMENT:{{-- note --}}"),
                 lex("<div>{{ $name }}</div>@if($x)ok@endif{{-- note --}}"));
  }

  @Test
  void cssAtRulesStayTextAndInnerParenthesesStayInTheParameter() {
    // "@media " stays HTML text with its trailing space, and @money becomes a custom directive.
    // Only the outermost parentheses become braces, so the parameter keeps "(1 + 2) * 3" whole.
    assertEquals(List.of("BLADE_HTML_TEXT:@media ", "CUSTOM_DIRECTIVE:@money", "DIRECTIVE_LBRACE:(",
                         "DIRECTIVE_PARAMETER_CONTENT:(1 + 2) * 3", "DIRECTIVE_RBRACE:)"),
                 lex("@media @money((1 + 2) * 3)"));
  }
}
