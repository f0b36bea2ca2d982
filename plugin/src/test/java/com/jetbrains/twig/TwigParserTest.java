/*
 * Parses Twig text with the lexer and parser of TwigParserDefinition through a PsiBuilder, passing
 * null where a project is taken. It then compares an indented dump of the composite nodes in the
 * tree. Other tests check the lexer's token stream and the spacing the formatting model puts
 * inside tag delimiters. The spacing is checked before and after a custom setting changes.
 */
package com.jetbrains.twig;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.jetbrains.twig.formatter.TwigFormatterOptions;
import com.jetbrains.twig.formatter.TwigFormattingModelBuilder;
import com.jetbrains.twig.parser.TwigParserDefinition;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TwigParserTest {
  private static ASTNode parse(String text) {
    ParserDefinition definition = new TwigParserDefinition();
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(definition, definition.createLexer(null), text);
    // Returns the root node built for the file element type; its text must cover the whole input.
    return definition.createParser(null).parse(definition.getFileNodeType(), builder);
  }

  /** Composite nodes only, one a line. */
  private static String dump(ASTNode root) {
    StringBuilder out = new StringBuilder();
    dump(root, "", out);
    return out.toString();
  }

  private static void dump(ASTNode node, String indent, StringBuilder out) {
    // Leaf tokens are skipped, and so is any composite node without children.
    if (node.getFirstChildNode() == null) return;
    out.append(indent).append(node.getElementType()).append('\n');
    // Each level of depth adds one space, so TWIG_FILE starts at column 0.
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) dump(child, indent + " ", out);
  }

  @Test
  void elseBranchEndsBeforeEndifWhichClosesTheIf() {
    ASTNode root = parse("<p>{% if user.name == 'x' %}{{ user.name|upper }}{% else %}-{% endif %}</p>{# note #}");
    // PRINT_BLOCK belongs to the if branch, and ENDIF_TAG belongs to IF_STATEMENT, not to
    // ELSE_STATEMENT. The markup, the "-" and the comment are leaves, so they don't appear.
    assertEquals("""
                   TWIG_FILE
                    IF_STATEMENT
                     IF_TAG
                     PRINT_BLOCK
                     ELSE_STATEMENT
                      ELSE_TAG
                     ENDIF_TAG
                   """, dump(root));
    // Equal text means every input character lands in some token of the tree.
    assertEquals("<p>{% if user.name == 'x' %}{{ user.name|upper }}{% else %}-{% endif %}</p>{# note #}", root.getText());
  }

  @Test
  void endifThatEndsTheTemplateClosesTheIf() {
    assertEquals("TWIG_FILE\n IF_STATEMENT\n  IF_TAG\n  ELSE_STATEMENT\n   ELSE_TAG\n  ENDIF_TAG\n",
                 dump(parse("{% if a %}x{% else %}-{% endif %}")));
  }

  @Test
  void lexerSplitsStringsOperatorsAndTagName() {
    TwigLexer lexer = new TwigLexer();
    lexer.start("{% set a = \"b\" ~ 1 %}");
    StringBuilder out = new StringBuilder();
    for (; lexer.getTokenType() != null; lexer.advance()) {
      // Whitespace tokens are dropped, so only the meaningful tokens are compared, such as the
      // quote, text, quote triple of "b" and CONCAT for "~".
      if (lexer.getTokenType() != TwigTokenTypes.WHITE_SPACE) out.append(lexer.getTokenType()).append(' ');
    }
    assertEquals("STATEMENT_BLOCK_START TAG_NAME IDENTIFIER EQ DOUBLE_QUOTE STRING_TEXT DOUBLE_QUOTE CONCAT NUMBER STATEMENT_BLOCK_END ",
                 out.toString());
  }

  @Test
  void formatterPutsTheConfiguredSpaceInsideTagDelimiters() {
    // The file's first child is IF_STATEMENT, and its first child is the tag "{%if a%}".
    ASTNode tag = parse("{%if a%}x{%endif%}").getFirstChildNode().getFirstChildNode();
    CodeStyleSettings settings = new CodeStyleSettings();
    TwigFormattingModelBuilder builder = new TwigFormattingModelBuilder();
    Block block = builder.createChildBlock(tag, settings, null);
    List<Block> children = block.getSubBlocks();
    // By default, at least one space is expected between the first two sub-blocks of the tag.
    assertEquals(1, block.getSpacing(children.get(0), children.get(1)).getMinSpaces());
    settings.getCustomSettings(TwigFormatterOptions.class).SPACES_INSIDE_DELIMITERS = false;
    // The same block is asked again after the setting changes, so the spacing must read the
    // settings at call time.
    Spacing none = block.getSpacing(children.get(0), children.get(1));
    assertEquals(0, none.getMaxSpaces());
  }
}
