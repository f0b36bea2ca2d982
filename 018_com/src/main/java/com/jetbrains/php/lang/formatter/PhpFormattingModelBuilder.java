/*
 * Tells the template-language formatter which parts of a file are PHP and which are outer or HTML
 * markup, then builds PHP formatting blocks. The base builder calls createTemplateLanguageBlock
 * for template nodes, and afterMerge then regroups the merged block list. When both languages are
 * present, each run from an opening PHP tag to its closing tag becomes one PhpSyntheticBlock, so
 * it is formatted as a unit among the markup blocks.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhpFormattingModelBuilder extends AbstractTemplateLanguageFormattingModelBuilder {

  /**
   * Only PhpFile instances count as template files.
   */
  @Override
  protected boolean isTemplateFile(final PsiFile file) {
    return file instanceof PhpFile;
  }

  /**
   * Both checks compare the node's element type, so any PSI element whose node has that type
   * qualifies.
   */
  @Override
  public boolean isOuterLanguageElement(final PsiElement element) {
    return element.getNode().getElementType() == PhpElementTypes.PHP_OUTER_TYPE;
  }

  @Override
  public boolean isMarkupLanguageElement(final PsiElement element) {
    return element.getNode().getElementType() == PhpElementTypes.HTML;
  }

  /**
   * Each template node becomes a PhpBlock. Alignment and wrap may be null and are passed through
   * as given.
   */
  @Override
  protected Block      createTemplateLanguageBlock(final ASTNode node,
                                                  final CodeStyleSettings settings,
                                                  final Indent indent,
                                                  @Nullable   final Alignment alignment,
                                                  @Nullable   final Wrap wrap) {
    return new PhpBlock(this, node, wrap, alignment, settings, indent);
  }



  @Override
  protected List<Block> afterMerge(List<Block> originalBlocks, boolean templateOnly, CodeStyleSettings settings) {
    List<Block> rearrangedBlocks = new ArrayList<>();
    // With only template blocks, a lone block is returned unchanged, and two or more are wrapped
    // together in one synthetic block.
    if (templateOnly) {
      if (originalBlocks.size() == 1) {
        return originalBlocks;
      }
      rearrangedBlocks.add(new PhpSyntheticBlock(originalBlocks, settings));
      return rearrangedBlocks;
    }
    // Blocks from an opening PHP tag up to its closing tag are wrapped into one synthetic block
    List<Block> groupedBlocks = null;
    for (Block block : originalBlocks) {
      // Blocks that are not PhpBlock go straight to the output, even while a group is open.
      if (block instanceof PhpBlock) {
        PhpBlock phpBlock = (PhpBlock)block;
        final ASTNode node = phpBlock.getNode();
        // Both the plain and the echo opening tag start a fresh group.
        if (node.getElementType() == PhpTokenTypes.PHP_OPENING_TAG || node.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          groupedBlocks = new ArrayList<>();
          groupedBlocks.add(phpBlock);
        }
        else if (node.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
          // A closing tag with no open group is emitted on its own.
          if (groupedBlocks != null) {
            groupedBlocks.add(phpBlock);
            PhpSyntheticBlock syntheticBlock = new PhpSyntheticBlock(groupedBlocks, settings);
            rearrangedBlocks.add(syntheticBlock);
            groupedBlocks = null;
          }
          else {
            rearrangedBlocks.add(phpBlock);
          }
        }
        else {
          if (groupedBlocks != null) {
            groupedBlocks.add(phpBlock);
          }
          else {
            rearrangedBlocks.add(phpBlock);
          }
        }
      } else
        rearrangedBlocks.add(block);
    }

    // A group left open when no closing tag follows, as in "<?php echo 1;", is still emitted as a
    // synthetic block.
    if(groupedBlocks != null) {
      PhpSyntheticBlock syntheticBlock = new PhpSyntheticBlock(groupedBlocks, settings);
      rearrangedBlocks.add(syntheticBlock);
    }
    return rearrangedBlocks;
  }
}
