/*
 * Builds formatter blocks for PHP files that mix PHP code with HTML markup, on top of the shared
 * template-language model builder. It picks the block class for each PHP node and the XML block
 * class for markup. After merging, it groups each run of PHP blocks from an opening tag through
 * its closing tag into one PhpSyntheticBlock. That synthetic block then owns indentation, spacing
 * and alignment for the run. createPhpSyntheticBlock also makes the synthetic block the parent of
 * every grouped child that accepts a parent.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFormattingModelBuilder extends AbstractTemplateLanguageFormattingModelBuilder {
  protected boolean isTemplateFile(final PsiFile file) {
    return file instanceof PhpFile;
  }

  public boolean isOuterLanguageElement(final PsiElement element) {
    return element.getNode().getElementType() == PhpElementTypes.PHP_OUTER_TYPE;
  }

  public boolean isMarkupLanguageElement(final PsiElement element) {
    return element.getNode().getElementType() == PhpElementTypes.HTML;
  }

  /**
   * Only string literals that contain a newline get the splitting block. For example, 'a\nb'
   * becomes a PhpMultilineStringLiteralBlock, while 'ab' and every other node become a plain
   * PhpBlock.
   */
  protected Block createTemplateLanguageBlock(final ASTNode node, final CodeStyleSettings settings, final XmlFormattingPolicy xmlFormattingPolicy, final Indent indent, @Nullable final Alignment alignment, @Nullable final Wrap wrap) {
    IElementType nodeType = node.getElementType();
    if ((nodeType == PhpTokenTypes.STRING_LITERAL || nodeType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) && node.textContains('\n')) {
      return new PhpMultilineStringLiteralBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    } else {
      return new PhpBlock(this, node, wrap, alignment, settings, xmlFormattingPolicy, indent);
    }
  }

  /**
   * Regroups merged blocks so that each PHP tag region becomes one synthetic block. For [HTML,
   * <?php, stmt, ?>, HTML] the result is [HTML, Synthetic(<?php, stmt, ?>), HTML].
   */
  protected List<Block> afterMerge(final List<Block> originalBlocks, boolean templateOnly, final CodeStyleSettings settings) {
    List<Block> rearrangedBlocks = new ArrayList<>();
    // When only template blocks are present, a single block is returned unchanged; otherwise all
    // of them are wrapped in one synthetic block.
    if (templateOnly) {
      if (originalBlocks.size() == 1) {
        return originalBlocks;
      }
      rearrangedBlocks.add(createPhpSyntheticBlock(originalBlocks, settings));
      return rearrangedBlocks;
    }
    List<Block> groupedBlocks = null;
    for(Block block: originalBlocks) {
      if (block instanceof PhpBlock) {
        PhpBlock phpBlock = (PhpBlock) block;
        ASTNode node = phpBlock.getNode();
        // An opening tag, plain or echo, starts a new group. Until the first one appears, PHP
        // blocks are passed through ungrouped.
        if (node.getElementType() == PhpTokenTypes.PHP_OPENING_TAG || node.getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          groupedBlocks = new ArrayList<>();
        }
        if (groupedBlocks != null) {
          groupedBlocks.add(phpBlock);
          // A closing tag is added to its group first and then ends it, so the synthetic block
          // spans both tags.
          if (node.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG && addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings)) {
            groupedBlocks = null;
          }
        }
        else {
          rearrangedBlocks.add(phpBlock);
        }
      }
      else {
        // A non-PHP block such as markup ends any open group before the block itself is appended,
        // which keeps the output in document order.
        if (addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings)) {
          groupedBlocks = null;
        }
        rearrangedBlocks.add(block);
      }
    }
    // Flushes a group left open at the end, for example a file whose last opening tag has no
    // closing tag.
    addPhpSyntheticBlock(rearrangedBlocks, groupedBlocks, settings);
    return rearrangedBlocks;
  }

  /**
   * Returns true only when a group existed and was appended, which tells the caller to reset its
   * group to null. A null group is a no-op.
   */
  private static boolean addPhpSyntheticBlock(@NotNull List<Block> rearrangedBlocks,
                                              @Nullable List<Block> groupedBlocks,
                                              @NotNull CodeStyleSettings settings) {
    if (groupedBlocks != null) {
      PhpSyntheticBlock syntheticBlock = createPhpSyntheticBlock(groupedBlocks, settings);
      rearrangedBlocks.add(syntheticBlock);
      return true;
    }
    return false;
  }

  /**
   * The synthetic block is created before the loop because each child that is a BlockWithParent is
   * pointed at it as its parent.
   */
  private static PhpSyntheticBlock createPhpSyntheticBlock(List<Block> originalBlocks, CodeStyleSettings settings) {
    PhpSyntheticBlock syntheticBlock = new PhpSyntheticBlock(originalBlocks, settings);
    for(Block block: originalBlocks) {
      if (block instanceof BlockWithParent) {
        ((BlockWithParent) block).setParent(syntheticBlock);
      }
    }
    return syntheticBlock;
  }

  protected XmlBlock createXmlBlock(final ASTNode node, @Nullable final Wrap wrap, @Nullable final Alignment alignment, final XmlFormattingPolicy policy,
                                    @Nullable final Indent indent, @Nullable final TextRange textRange) {
    return new PhpXmlBlock(this, node, wrap, alignment, policy, indent, textRange);
  }
}
