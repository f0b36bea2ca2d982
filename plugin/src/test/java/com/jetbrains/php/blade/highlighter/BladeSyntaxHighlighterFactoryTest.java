/*
 * Runs the factory's highlighting lexer over a short template and records the text of every token
 * whose highlight keys include the directive key or the echo-boundary key.
 */
package com.jetbrains.php.blade.highlighter;

import com.intellij.ide.plugins.HostProject;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The highlighter that the factory gives colours a Blade file's directives and echo braces. */
class BladeSyntaxHighlighterFactoryTest {
  @Test
  void coloursDirectivesAndEchoBraces() {
    // The highlighter is asked for with no virtual file, on a HostProject rooted at an empty path.
    SyntaxHighlighter highlighter = new BladeSyntaxHighlighterFactory().getSyntaxHighlighter(new HostProject(Path.of("")), null);
    String text = "@if($a)\n{{ $a }}\n@endif\n";
    Lexer lexer = highlighter.getHighlightingLexer();
    lexer.start(text);
    List<String> coloured = new ArrayList<>();
    // A null token type marks the end of the text, so the loop stops there.
    for (; lexer.getTokenType() != null; lexer.advance()) {
      for (TextAttributesKey key : highlighter.getTokenHighlights(lexer.getTokenType())) {
        if (key == BladeHighlighter.DIRECTIVE || key == BladeHighlighter.TEXT_BLOCK_BOUNDARY) {
          coloured.add(text.substring(lexer.getTokenStart(), lexer.getTokenEnd()) + "=" + (key == BladeHighlighter.DIRECTIVE ? "directive" : "echo"));
        }
      }
    }
    // containsAll rather than equality, so other tokens carrying these keys do not break the test.
    assertTrue(coloured.containsAll(List.of("@if=directive", "{{=echo", "}}=echo", "@endif=directive")), coloured.toString());
  }
}
