/*
 * Formats a PHP elseif keyword token as two child blocks, covering its first four characters and
 * the next two, so the formatter can control the gap between them. The spacing between the two
 * parts depends on the ELSE_IF_STYLE setting and on whether the enclosing statement uses colon
 * syntax.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpElseIfBlock extends PhpBlock {
  protected PhpElseIfBlock(
    AbstractTemplateLanguageFormattingModelBuilder builder,
    @NotNull final ASTNode node,
    @Nullable final Wrap wrap,
    @Nullable final Alignment alignment,
    final CodeStyleSettings settings,
    final XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    super(builder, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    // Only an elseif keyword token is accepted, because buildChildren splits the node at the fixed
    // offsets 4 and 6.
    assert PhpPsiUtil.isOfType(node, PhpTokenTypes.kwELSEIF);
  }

  @Override
  protected List<Block> buildChildren() {
    return ContainerUtil.newSmartList(
      new PhpSubSequenceBlock(myNode, TextRange.create(0, 4)),
      new PhpSubSequenceBlock(myNode, TextRange.create(4, 6))
    );
  }

  @Override
  public boolean isLeaf() {
    // Returning false makes the formatter use buildChildren and then ask getSpacing about the pair
    // of parts.
    return false;
  }

  /**
   * For separated 'else' and 'if' parts outside the colon syntax we always put a single space between them.
   */
  @Override
  @Nullable
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    if (child1 instanceof PhpSubSequenceBlock && child2 instanceof PhpSubSequenceBlock) {
      // Colon syntax is detected by a colon token among the parent's direct children. In that
      // case, or with any other style, read-only spacing keeps the existing text between the parts
      // as it is.
      if (myCustomPhpSettings.ELSE_IF_STYLE == PhpCodeStyleSettings.ElseIfStyle.SEPARATE &&
          myNode.getTreeParent().findChildByType(PhpTokenTypes.opCOLON) == null) {
        // Exactly one space, with no line feeds and no kept line breaks, is placed between the two
        // parts.
        return Spacing.createSpacing(1, 1, 0, false, 0);
      }
      else {
        return Spacing.getReadOnlySpacing();
      }
    }
    // Pairs that are not the two keyword parts get no spacing rule from this block.
    return null;
  }
}
