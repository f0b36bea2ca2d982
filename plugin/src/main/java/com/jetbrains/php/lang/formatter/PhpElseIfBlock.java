/*
 * Splits the single elseif keyword token into an "else" part and an "if" part so that the
 * formatter can set the gap between them. PhpFormattingModelBuilder creates this block for every
 * elseif token, the gap follows ELSE_IF_STYLE, and all other behaviour is inherited from PhpBlock.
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
import com.intellij.util.SmartList;
import com.intellij.xml.template.formatter.AbstractXmlTemplateFormattingModelBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpElseIfBlock extends PhpBlock {

  public PhpElseIfBlock(AbstractXmlTemplateFormattingModelBuilder context,
                        @NotNull ASTNode node,
                        @Nullable Wrap wrap,
                        @Nullable Alignment alignment,
                        CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    super(context, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    // This is a precondition: the fixed ranges 0..4 and 4..6 below assume the node text is the
    // six-character elseif keyword.
    assert BasicPhpPsiUtil.isOfType(node, PhpTokenTypes.kwELSEIF);
  }

  @Override
  protected List<Block> buildChildren() {
    // the "else" and "if" parts of the keyword
    return new SmartList<>(
      new PhpSubSequenceBlock(myNode, TextRange.create(0, 4)),
      new PhpSubSequenceBlock(myNode, TextRange.create(4, 6))
    );
  }

  /**
   * Returning false makes the formatter descend into the two sub-blocks instead of treating the
   * keyword as one unit.
   */
  @Override
  public boolean isLeaf() {
    return false;
  }

  @Override
  public @Nullable Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    // PHP does not accept else if in the colon syntax, which the parent shows by having a colon
    // child. In that case the spacing stays read-only and keeps the zero gap inside the token. The
    // 1, 1, 0 arguments give exactly one space and no line feed.
    if (child1 instanceof PhpSubSequenceBlock && child2 instanceof PhpSubSequenceBlock) {
      if (myCustomPhpSettings.ELSE_IF_STYLE == PhpCodeStyleSettings.ElseIfStyle.SEPARATE
          && myNode.getTreeParent().findChildByType(PhpTokenTypes.opCOLON) == null) {
        // separate "else" and "if" with exactly one space
        return Spacing.createSpacing(1, 1, 0, false, 0);
      }
      else {
        return Spacing.getReadOnlySpacing();
      }
    }

    return null;
  }
}
