/*
 * Builds the PHP formatting model on the template-language formatter base: PHP files are template
 * files, PHP_OUTER_TYPE nodes are outer-language elements, and each template node becomes a
 * PhpBlock. After the base merges blocks, afterMerge regroups them so that each run from a PHP
 * opening tag to its closing tag is formatted as one PhpSyntheticBlock.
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
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhpFormattingModelBuilder extends AbstractTemplateLanguageFormattingModelBuilder {
  @Override
  protected boolean isTemplateFile(PsiFile file) {
    // Only PhpFile instances count as template files.
    return file instanceof PhpFile;
  }

  @Override
  public boolean isOuterLanguageElement(PsiElement element) {
    final ASTNode node = element.getNode();
    return node.getElementType() == PhpElementTypes.PHP_OUTER_TYPE;
  }

  /**
   * Not an override: it tests the node for the HTML element type, where the method above tests for
   * PHP_OUTER_TYPE.
   */
  public boolean isMarkupLanguageElement(PsiElement element) {
    return element.getNode().getElementType() == PhpElementTypes.HTML;
  }

  @Override
  protected Block createTemplateLanguageBlock(ASTNode node, CodeStyleSettings settings,
                                              XmlFormattingPolicy xmlFormattingPolicy,
                                              Indent indent,
                                              @Nullable Alignment alignment,
                                              @Nullable Wrap wrap) {
    // Passes this builder into each block; alignment and wrap may be null.
    return new PhpBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
  }

  @Override
  protected List<Block> afterMerge(List<Block> originalBlocks, boolean templateOnly, CodeStyleSettings settings) {
    List<Block> rearrangedBlocks = new ArrayList<Block>();
    // For template-only content, one block is returned unchanged, while two or more are wrapped
    // together in a single synthetic block.
    if (templateOnly) {
      if (originalBlocks.size() == 1) {
        return originalBlocks;
      }

      rearrangedBlocks.add(new PhpSyntheticBlock(originalBlocks, settings));
      return rearrangedBlocks;
    }

    // Non-null only while a PHP section is open, between an opening tag and its closing tag.
    List<Block> groupedBlocks = null;
    for (Block block : originalBlocks) {
      if (block instanceof PhpBlock) {
        PhpBlock phpBlock = (PhpBlock)block;
        ASTNode node = phpBlock.getNode();
        // Both the plain and the echo opening tag start a new group.
        if (node.getElementType() == PhpTokenTypes.PHP_OPENING_TAG || node.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          groupedBlocks = new ArrayList<Block>();
          groupedBlocks.add(phpBlock);
        }
        else if (node.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
          // With a group open, the closing tag ends it: opening tag, statement and closing tag
          // become one synthetic block of three. Without one, the tag stays a plain block.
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
      } else {
        // Blocks that are not PhpBlock go straight to the output even while a group is open, so
        // they come before that group's synthetic block.
        rearrangedBlocks.add(block);
      }
    }

    // A section still open at the end, with no closing tag, is wrapped as well.
    if (groupedBlocks != null) {
      PhpSyntheticBlock syntheticBlock = new PhpSyntheticBlock(groupedBlocks, settings);
      rearrangedBlocks.add(syntheticBlock);
    }

    return rearrangedBlocks;
  }
}
