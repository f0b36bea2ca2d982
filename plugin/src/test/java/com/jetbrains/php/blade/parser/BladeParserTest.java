/*
 * Parses short templates with BladeParser over a merging lexer, prints the tree in bracketed form
 * and compares it with expected strings. The cases check that directives carry a parameter node,
 * that echoes become text-block nodes, and that an unclosed parameter or raw echo ends in an empty
 * error element while the parts already opened stay in place.
 */
package com.jetbrains.php.blade.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.php.blade.BladeLanguage;
import com.jetbrains.php.blade.lexer.BladeCustomizedLexer;
import com.jetbrains.php.blade.psi.BladeTokenSets;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BladeParserTest {
  /**
   * A file element type made only for this test; it prints as BLADE_FILE at the root.
   */
  private static final IFileElementType FILE = new IFileElementType("BLADE_FILE", BladeLanguage.INSTANCE);

  private static String parse(String text) {
    // Runs of one token type are merged, as for parsing files (the lexer gives template text a char at a time).
    Lexer lexer = new MergingLexerAdapter(BladeCustomizedLexer.newInstance(null), BladeTokenSets.TOKENS_TO_MERGE);
    // The builder gets no project and no parser definition, so the white space and comment token
    // sets are passed in directly.
    PsiBuilderImpl builder = new PsiBuilderImpl(null, null, BladeTokenTypes.WHITESPACES,
                                                BladeTokenTypes.COMMENTS, lexer, text);
    StringBuilder out = new StringBuilder();
    print(new BladeParser().parse(FILE, builder), out);
    return out.toString();
  }

  /** Composite nodes as TYPE[children], leaves as their text (the empty white space after a directive name shows as ''). */
  private static void print(ASTNode node, StringBuilder out) {
    // A composite with no children prints as TYPE[] rather than as an empty leaf, so empty error
    // elements stay visible.
    if (node.getFirstChildNode() == null && !(node instanceof com.intellij.psi.impl.source.tree.CompositeElement)) {
      out.append('\'').append(node.getText()).append('\'');
      return;
    }
    out.append(node.getElementType()).append('[');
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      // Siblings are separated by one space, with none before the first child.
      if (child != node.getFirstChildNode()) out.append(' ');
      print(child, out);
    }
    out.append(']');
  }

  @Test
  void templateGivesDirectivesWithParametersAndEchoBlocks() {
    // The whole template sits in one INJECTION_HOST, and @if and @endif are siblings in it, not
    // nested.
    assertEquals("BLADE_FILE[INJECTION_HOST[DIRECTIVE['@if' '' DIRECTIVE_PARAMETER['(' '$x' ')']] INJECTABLE_TEMPLATE_HTML['<b>'] "
                 + "TEXT_BLOCK_{{_}}['{{' ' $y ' '}}'] INJECTABLE_TEMPLATE_HTML['</b>'] DIRECTIVE['@endif']]]",
                 parse("@if($x)<b>{{ $y }}</b>@endif"));
  }

  @Test
  void unclosedEchoAndParameterGetErrorsButKeepTheirShape() {
    // A missing ")" leaves ERROR_ELEMENT[] as the last child of the parameter.
    assertEquals("BLADE_FILE[INJECTION_HOST[INJECTABLE_TEMPLATE_HTML['a'] DIRECTIVE['@yield' '' DIRECTIVE_PARAMETER['(' '\"x\"' ERROR_ELEMENT[]]]]]",
                 parse("a@yield(\"x\""));
    // A "{!!" echo with no "!!" closer is still typed as a raw text block and ends in an empty
    // error element.
    assertEquals("BLADE_FILE[INJECTION_HOST[RAW_TEXT_BLOCK_@{{_}}['{!!' ' $raw' ERROR_ELEMENT[]]]]", parse("{!! $raw"));
  }
}
